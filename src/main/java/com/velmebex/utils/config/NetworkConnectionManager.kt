package com.velmebex.utils.config

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit instances bound in Koin and answers whether the phone is online.
 */
object NetworkConnectionManager {

    /**
     * System property holding the API base URL; the default is a backend on this machine.
     */
    const val API_URL_PROPERTY = "velmebex.api.url"
    const val DEFAULT_API_URL = "http://localhost:8080/"

    private const val TIMEOUT_SECONDS = 30L
    private const val ACK_TIMEOUT_SECONDS = 10L

    /**
     * Date patterns of the API, tried in order after the offset is normalised to "+hhmm".
     */
    private val DATE_PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd"
    )

    /**
     * Retrofit for the regular API calls.
     */
    fun createRetrofitInstance(): Retrofit {
        return buildRetrofit(TIMEOUT_SECONDS)
    }

    /**
     * Retrofit for acknowledgements such as bluetooth locations: same API, shorter timeouts, so a
     * slow answer does not keep a report waiting.
     */
    fun createRetrofitInstanceForAck(): Retrofit {
        return buildRetrofit(ACK_TIMEOUT_SECONDS)
    }

    /**
     * Read on every call, so a test can point the app at its own backend before Koin builds the
     * instances. A missing trailing slash is added, as Retrofit requires it.
     */
    fun baseUrl(): String {
        val url = System.getProperty(API_URL_PROPERTY)?.trim().takeUnless { it.isNullOrEmpty() } ?: DEFAULT_API_URL
        return if (url.endsWith("/")) url else "$url/"
    }

    /**
     * True when the active network is connected; false with no active network.
     */
    @Suppress("DEPRECATION")
    fun hasInternetConnection(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    private fun buildRetrofit(timeoutSeconds: Long): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .build()
    }

    private fun createGson(): Gson {
        val dateDeserializer = JsonDeserializer { json, _, _ ->
            val primitive = json.asJsonPrimitive
            if (primitive.isNumber) Date(primitive.asLong) else parseDate(primitive.asString)
        }
        return GsonBuilder()
            .registerTypeAdapter(Date::class.java, dateDeserializer)
            .create()
    }

    /**
     * Accepts ISO-8601 texts with or without milliseconds and offset ("Z", "+02:00"); texts
     * without an offset are read as UTC. Fractions longer than milliseconds are cut.
     */
    private fun parseDate(value: String): Date {
        val text = value.trim()
            .replace(Regex("""(\.\d{3})\d+"""), "$1")
            .replace(Regex("""Z$"""), "+0000")
            .replace(Regex("""([+-]\d{2}):(\d{2})$"""), "$1$2")
        for (pattern in DATE_PATTERNS) {
            val format = SimpleDateFormat(pattern, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.isLenient = false
            val position = ParsePosition(0)
            val date = format.parse(text, position)
            if (date != null && position.index == text.length) return date
        }
        throw JsonParseException(ParseException("Unparseable date: $value", 0))
    }
}
