/*
 * Lists the outcomes of account actions such as password reset, account update, SMS code,
 * location-history clearing and sign in or out, mostly paired as done or error.
 */
package com.velmebex.activities.utils.viewModel.type

enum class AccountOperationStatus {
    INIT,
    EMAIL_DOES_NOT_EXIST,
    EMAIL_SENT,
    NETWORK_ERROR,
    PASSWORD_UPDATED,
    ERROR_UPDATING_PASSWORD,
    SMS_CODE_SENT,
    ERROR_SMS_CODE_SEND,
    ACCOUNT_UPDATED,
    ERROR_UPDATING_ACCOUNT,
    CLEAN_LOCATION_HISTORY_DONE,
    ERROR_CLEAN_LOCATION_HISTORY,
    SING_OUT_DONE,
    ERROR_SING_OUT,
    SING_IN_DONE,
    ERROR_SING_IN;

    /**
     * Each constant is one shared instance, so a message set here stays on it for every reader
     * until overwritten.
     */
    var message: String = ""
}
