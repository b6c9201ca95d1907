/*
 * Shows a layout, by default the searching-devices layout, as a dialog with no title and a
 * transparent window that the user cannot dismiss. Its show adds the fragment through its own
 * transaction and drops any IllegalStateException.
 */
package com.velmebex.activities.utils.base.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.velmebex.R

open class SearchDevicesDialog(private val layoutId: Int = R.layout.dialog_searching_devices) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No title bar and a transparent window background
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Back presses and outside taps do not close the dialog, so the caller must dismiss it.
        isCancelable = false

        return inflater.inflate(layoutId, container, false)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            // This commit still runs after the activity has saved its state, but the added dialog
            // may then be missing when that state is restored.
            ft.commitAllowingStateLoss()
        } catch (ex: IllegalStateException) {
            // The dialog is simply not shown
        }
    }
}
