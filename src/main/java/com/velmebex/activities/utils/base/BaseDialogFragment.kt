/*
 * Owns one loading dialog and one device-search dialog per instance and shows or hides each one on
 * request. Every method checks isAdded first, so a second show call while a dialog is already up
 * does nothing, and a hide call for a dialog that was never shown does nothing too. Hiding uses
 * dismissAllowingStateLoss, so it works after the host's state is saved. A dialog can only be
 * hidden through the same instance that showed it.
 */
package com.velmebex.activities.utils.base

import androidx.fragment.app.FragmentManager
import com.velmebex.activities.utils.base.dialog.LoadingDialog
import com.velmebex.activities.utils.base.dialog.SearchDevicesDialog

class BaseDialogFragment {
    private val searchDevicesDialog = SearchDevicesDialog()
    private val loadingDialog = LoadingDialog()

    fun showLoading(fragmentManager: FragmentManager) {
        if (loadingDialog.isAdded.not()) {
            loadingDialog.show(fragmentManager, "")
        }
    }

    fun hideLoading() {
        if (loadingDialog.isAdded) {
            loadingDialog.dismissAllowingStateLoss()
        }
    }

    fun showLoadingDevices(fragmentManager: FragmentManager) {
        if (searchDevicesDialog.isAdded.not()) {
            searchDevicesDialog.show(fragmentManager, "")
        }
    }

    fun hideLoadingDevices() {
        if (searchDevicesDialog.isAdded) {
            searchDevicesDialog.dismissAllowingStateLoss()
        }
    }
}
