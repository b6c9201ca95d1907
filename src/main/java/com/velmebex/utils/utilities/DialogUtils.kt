package com.velmebex.utils.utilities

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * Shows a message dialog. The positive button closes it and then runs the click listener, if any.
 * A negative button is added only when its text is given, and it only closes the dialog. An empty
 * title shows no title.
 */
fun invokeAlertDialogMessage(
    context: Context,
    title: String,
    message: String,
    textPositiveText: Int,
    clickListener: OnClickListenerInterface? = null,
    textNegativeText: Int? = null
) {
    val builder = AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(textPositiveText) { dialog, _ ->
            dialog.dismiss()
            clickListener?.onClick()
        }

    if (title.isNotEmpty()) {
        builder.setTitle(title)
    }
    if (textNegativeText != null) {
        builder.setNegativeButton(textNegativeText) { dialog, _ -> dialog.dismiss() }
    }

    builder.show()
}

/**
 * Shows the choices as a list; a tap closes the dialog and reports the position and text chosen.
 * An empty title shows no title.
 */
fun invokeAlertDialogListChoices(
    context: Context,
    title: String,
    choices: Array<String>,
    itemSelected: ItemSelected<String>
) {
    val builder = AlertDialog.Builder(context)
        .setItems(choices) { dialog, position ->
            dialog.dismiss()
            itemSelected.onItemSelected(position, choices[position])
        }

    if (title.isNotEmpty()) {
        builder.setTitle(title)
    }

    builder.show()
}

/**
 * Short toast with the message.
 */
fun Context.showToastMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
