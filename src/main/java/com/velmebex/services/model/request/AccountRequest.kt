/*
 * Holds the registration input for createAccount. Email, password and name are mutable and default
 * to empty strings.
 */
package com.velmebex.services.model.request

class AccountRequest(
        internal var email: String = "",
        internal var password: String = "",
        internal var name: String = "",
        internal val clientId: String = "YOUR_CLIENT_ID",
        internal val platform: String = "android"
) {
}
