/*
 * Carries a username and a password, both nullable and defaulting to empty strings.
 */
package com.velmebex.services.model.request

class AuthenticationRequest(
        internal var userName: String? = "",
        internal var password: String? = "") {
}
