/*
 * Wraps the platform date picker in a DialogFragment that opens on today's date and caps selection
 * at the current moment, so future dates cannot be chosen. The chosen date is passed to the
 * constructor's lambda in day, month, year order, with the month zero-based as the platform
 * delivers it.
 */
package com.velmebex.utils.utilities

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.velmebex.R
import java.util.Calendar

class DatePicker(val listener: (day: Int, month: Int, year: Int) -> Unit) :
    DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: android.widget.DatePicker?, year: Int, month: Int, day: Int) {
        listener(day, month, year)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // This fragment is itself the OnDateSetListener, so the picker's result arrives in
        // onDateSet.
        val dialog = DatePickerDialog(activity as Context, R.style.datePickerDialog, this, year, month, day)
        // maxDate is the instant the dialog was created, so today stays selectable but no later
        // day does.
        dialog.datePicker.maxDate = c.timeInMillis
        return dialog
    }

}
