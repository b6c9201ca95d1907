/*
 * Builds a support email intent prefilled with recipient, subject and a diagnostic body; the
 * caller is responsible for starting it. The body fills a template with fixed values, the OS
 * release with its SDK level, and the device manufacturer with its model. When the account has an
 * email, a block with that email, the device count and every device serial number is placed in
 * front of it.
 */
package com.velmebex.utils.utilities

import android.content.Context
import android.content.Intent
import android.os.Build
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.services.model.response.AccountResponse
import com.velmebex.utils.data.StringUtils

object EmailUtils {

    fun sendEmail(context: Context, accountResponse: AccountResponse, devices: List<Device>): Intent {
        return Intent(Intent.ACTION_SEND).apply {
            // Restricting the intent to one package means starting it fails if that app is not
            // installed, instead of showing a chooser.
            setPackage("com.google.android.gm")

            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.support_email_to)))
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_email_subject))
            putExtra(Intent.EXTRA_TEXT, getMessageBody(context, accountResponse, devices))
        }
    }

    private fun getMessageBody(context: Context, accountResponse: AccountResponse, devices: List<Device>): String {
        // The template must accept four arguments in this order; release and SDK level are joined
        // through StringUtils.concat with an empty second argument, as are manufacturer and model.
        var message = String.format(
            context.getString(R.string.support_email_body),
            "3.5.9",
            "GEGO",
            StringUtils.concat(listOf(Build.VERSION.RELEASE, Build.VERSION.SDK_INT.toString()), ""),
            StringUtils.concat(listOf(Build.MANUFACTURER, Build.MODEL), "")
        )

        // An empty email skips the account block, leaving only the device and OS details.
        if (accountResponse.email != "") {
            // For two devices with serials A1 and B2, the template receives the email, the count
            // 2, and both serials passed to concat with a space as its second argument.
            val accountString = String.format(
                context.getString(R.string.support_email_account_data),
                accountResponse.email,
                devices.size,
                StringUtils.concat(
                    devices
                        .map { it.serialNumber },
                    " "
                )
            )

            // The account block goes before the diagnostic text.
            message = StringUtils.concat(listOf(accountString, message), "")
        }

        return message
    }

}
