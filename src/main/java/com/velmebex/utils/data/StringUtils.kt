package com.velmebex.utils.data

import android.text.Spanned
import android.util.Patterns
import androidx.core.text.HtmlCompat
import java.util.Locale

/**
 * Input validation of the login, sign-up and forgot-password screens, and small text helpers.
 */
object StringUtils {

    private const val MIN_PASSWORD_LENGTH = 6
    private const val MAX_NAME_LENGTH = 50

    /**
     * Joins the values with the separator between them; no separator at the ends.
     */
    fun concat(values: List<String>, separator: String): String {
        return values.joinToString(separator)
    }

    /**
     * The email as typed, without surrounding spaces and in lower case.
     */
    fun formatEmailValue(email: String): String {
        return email.trim().lowercase(Locale.ROOT)
    }

    fun isValidEmail(email: String): Boolean {
        return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * At least six characters, not all of them blank.
     */
    fun isValidPassword(password: String): Boolean {
        return password.length >= MIN_PASSWORD_LENGTH && password.isNotBlank()
    }

    /**
     * Some visible text, at most 50 characters once trimmed.
     */
    fun isValidName(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.isNotEmpty() && trimmed.length <= MAX_NAME_LENGTH
    }

    /**
     * Login needs a valid email and a non-empty password; the server checks the rest.
     */
    fun isValidLogin(email: String, password: String): Boolean {
        return isValidEmail(email) && password.isNotEmpty()
    }

    /**
     * Battery level text in percent: "85" gives "85%".
     */
    fun battery(level: String): String {
        return "$level%"
    }

    fun fromHtml(html: String): Spanned {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
