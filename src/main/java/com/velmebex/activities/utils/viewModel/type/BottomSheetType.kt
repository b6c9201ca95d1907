/*
 * Names the three kinds of bottom sheet: a device, adding a device and adding a safe zone.
 */
package com.velmebex.activities.utils.viewModel.type

enum class BottomSheetType {
    DEVICE,
    ADD_NEW_DEVICE,
    ADD_NEW_SAFE_ZONE,
}
