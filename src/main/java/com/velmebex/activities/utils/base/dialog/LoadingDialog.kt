package com.velmebex.activities.utils.base.dialog

import com.velmebex.R

/**
 * Blocking progress dialog shown while a request runs; it cannot be cancelled by the user and is
 * closed by BaseDialogFragment.hideLoading.
 */
class LoadingDialog : SearchDevicesDialog(R.layout.dialog_loading)
