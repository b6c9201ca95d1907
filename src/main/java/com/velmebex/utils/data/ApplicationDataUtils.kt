package com.velmebex.utils.data

import android.content.Context
import android.content.SharedPreferences
import com.velmebex.R
import com.velmebex.services.model.response.AuthenticationResponse

/**
 * Values kept between launches in the app's private SharedPreferences: the login credentials, the
 * bearer token and its expiry, the selected device, the measurement system and the first-visit
 * flag of the map.
 */
class ApplicationDataUtils(context: Context) {

    private val appContext: Context = context.applicationContext ?: context

    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Logged means a stored token that has not expired yet.
     */
    fun isUserLogged(): Boolean {
        return getBearerToken().isNotEmpty() && !isTokenExpired()
    }

    /**
     * True when both an email and a password are stored, so the session can be renewed with them.
     */
    fun hasLoggingValue(): Boolean {
        return !getEmail().isNullOrEmpty() && !getPassword().isNullOrEmpty()
    }

    fun getEmail(): String? = preferences.getString(KEY_EMAIL, null)

    fun getPassword(): String? = preferences.getString(KEY_PASSWORD, null)

    fun setLoggingValue(email: String, password: String) {
        preferences.edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    /**
     * Stores the token with its scheme prefix, ready for the Authorization header, and the moment
     * it expires: now plus expires_in seconds.
     */
    fun setAuthorizationValue(authentication: AuthenticationResponse) {
        val expiration = System.currentTimeMillis() + authentication.expire * 1000L
        preferences.edit()
            .putString(KEY_BEARER_TOKEN, BEARER_PREFIX + authentication.accessToken)
            .putLong(KEY_TOKEN_EXPIRATION, expiration)
            .apply()
    }

    /**
     * The Authorization header value ("Bearer ..."), or an empty string when none is stored.
     */
    fun getBearerToken(): String = preferences.getString(KEY_BEARER_TOKEN, "") ?: ""

    /**
     * A missing token counts as expired. The margin renews the token shortly before the server
     * would reject it.
     */
    fun isTokenExpired(): Boolean {
        if (getBearerToken().isEmpty()) return true
        val expiration = preferences.getLong(KEY_TOKEN_EXPIRATION, 0L)
        return System.currentTimeMillis() + EXPIRATION_MARGIN_MILLIS >= expiration
    }

    /**
     * Removes every stored value, so the next launch starts logged out with the default settings.
     */
    fun clearData() {
        preferences.edit().clear().apply()
    }

    /**
     * The unit text of the chosen system: R.string.measure_kilometer (default) or
     * R.string.measure_mi.
     */
    var measurementSystem: String
        get() = preferences.getString(KEY_MEASUREMENT_SYSTEM, null)
            ?: appContext.getString(R.string.measure_kilometer)
        set(value) = preferences.edit().putString(KEY_MEASUREMENT_SYSTEM, value).apply()

    /**
     * String resource of the unit for short distances (bluetooth range): meters or feet.
     */
    val measurementShortDistance: Int
        get() = if (isImperial()) R.string.measure_feet else R.string.measure_meter

    /**
     * String resource of the unit for medium distances (safe zone radius): meters or yards.
     */
    val measurementMediumDistance: Int
        get() = if (isImperial()) R.string.measure_yard else R.string.measure_meter

    /**
     * String resource of the unit for long distances (location history): kilometers or miles.
     */
    val measurementLongDistance: Int
        get() = if (isImperial()) R.string.measure_mi else R.string.measure_kilometer

    /**
     * Set after sign-up so the map shows its welcome alert once.
     */
    var isNewOnMAp: Boolean
        get() = preferences.getBoolean(KEY_NEW_ON_MAP, false)
        set(value) = preferences.edit().putBoolean(KEY_NEW_ON_MAP, value).apply()

    var idOfDeviceSelected: Long
        get() = preferences.getLong(KEY_DEVICE_ID, 0L)
        set(value) = preferences.edit().putLong(KEY_DEVICE_ID, value).apply()

    var serialNumberOfDeviceSelected: String
        get() = preferences.getString(KEY_DEVICE_SERIAL_NUMBER, "") ?: ""
        set(value) = preferences.edit().putString(KEY_DEVICE_SERIAL_NUMBER, value).apply()

    var nameOfDeviceSelected: String
        get() = preferences.getString(KEY_DEVICE_NAME, "") ?: ""
        set(value) = preferences.edit().putString(KEY_DEVICE_NAME, value).apply()

    var urlOfDeviceSelected: String
        get() = preferences.getString(KEY_DEVICE_URL, "") ?: ""
        set(value) = preferences.edit().putString(KEY_DEVICE_URL, value).apply()

    private fun isImperial(): Boolean = measurementSystem == appContext.getString(R.string.measure_mi)

    companion object {
        private const val PREFERENCES_NAME = "velmebex_application_data"
        private const val BEARER_PREFIX = "Bearer "
        private const val EXPIRATION_MARGIN_MILLIS = 60_000L

        private const val KEY_EMAIL = "login_email"
        private const val KEY_PASSWORD = "login_password"
        private const val KEY_BEARER_TOKEN = "bearer_token"
        private const val KEY_TOKEN_EXPIRATION = "bearer_token_expiration"
        private const val KEY_MEASUREMENT_SYSTEM = "measurement_system"
        private const val KEY_NEW_ON_MAP = "new_on_map"
        private const val KEY_DEVICE_ID = "device_selected_id"
        private const val KEY_DEVICE_SERIAL_NUMBER = "device_selected_serial_number"
        private const val KEY_DEVICE_NAME = "device_selected_name"
        private const val KEY_DEVICE_URL = "device_selected_url"
    }
}
