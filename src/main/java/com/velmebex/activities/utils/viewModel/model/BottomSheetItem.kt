/*
 * Holds one bottom-sheet entry, which by default is a DEVICE entry with an empty title and Device.
 */
package com.velmebex.activities.utils.viewModel.model

import com.velmebex.activities.utils.viewModel.type.BottomSheetType

data class BottomSheetItem(
    val type: BottomSheetType = BottomSheetType.DEVICE,
    val title: String = "",
    val device: Device = Device()
)
