/*
 * Sign-up results: an invalid email or password, a network failure or OK, with a message.
 */
package com.velmebex.activities.utils.viewModel.type

enum class SignUpStatus {
    INIT,
    INVALID_EMAIL,
    INVALID_PASSWORD,
    NETWORK_ERROR,
    OK
    ;
    var message: String = ""
}
