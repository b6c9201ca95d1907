package com.velmebex.utils.data

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Date texts for the API and the screens. Formatters are created per call, since
 * SimpleDateFormat is not thread-safe.
 */
object DateUtils {

    private const val SIMPLE_DATE_PATTERN = "yyyy-MM-dd"
    private const val BILLING_DATE_PATTERN = "MMM dd, yyyy"
    private const val TIME_PATTERN = "hh:mm a"

    /**
     * Matches a .NET TimeSpan text: optional days, then hh:mm, optional seconds and fraction
     * ("1.02:03:04.5000000", "02:03:04", "02:03").
     */
    private val DURATION_REGEX = Regex("""^(-)?(?:(\d+)\.)?(\d{1,2}):(\d{2})(?::(\d{2})(?:\.\d+)?)?$""")

    /**
     * Day as "yyyy-MM-dd", the RequestDate form of the API, e.g. 2021-03-07.
     */
    fun simpleDateFormat(date: Date): String {
        return SimpleDateFormat(SIMPLE_DATE_PATTERN, Locale.US).format(date)
    }

    /**
     * Offset of the phone's time zone from UTC in whole hours at this moment, daylight saving
     * included: -5 in New York in winter, 1 in Madrid in winter.
     */
    fun timezone(): Long {
        val offsetMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis())
        return TimeUnit.MILLISECONDS.toHours(offsetMillis.toLong())
    }

    /**
     * The day in the phone's long date form, e.g. "March 7, 2021".
     */
    fun longDateFormat(context: Context, date: Date): String {
        return DateFormat.getLongDateFormat(context).format(date)
    }

    /**
     * A short label for a TimeSpan text sent by the server: "1h 05m", "12m". Days are folded into
     * the hours and seconds are dropped. Any other text is returned unchanged.
     */
    fun durationFormat(duration: String): String {
        val match = DURATION_REGEX.matchEntire(duration.trim()) ?: return duration
        val (sign, days, hours, minutes) = match.destructured
        val totalHours = (days.toLongOrNull() ?: 0L) * 24 + hours.toLong()
        val text = if (totalHours > 0) {
            String.format(Locale.US, "%dh %02dm", totalHours, minutes.toLong())
        } else {
            String.format(Locale.US, "%dm", minutes.toLong())
        }
        return sign + text
    }

    /**
     * Time of day as "hh:mm a", e.g. "09:05 PM"; an empty string for a missing date.
     */
    fun timeFormat(date: Date?): String {
        if (date == null) return ""
        return SimpleDateFormat(TIME_PATTERN, Locale.US).format(date)
    }

    /**
     * True for a real date. Null and dates not after 1970-01-01 (the server's empty date,
     * 0001-01-01, parses to a negative time) count as missing.
     */
    fun isNotNull(date: Date?): Boolean {
        return date != null && date.time > 0L
    }

    /**
     * Billing day as "MMM dd, yyyy", e.g. "Mar 07, 2021".
     */
    fun billingDateFormat(date: Date): String {
        return SimpleDateFormat(BILLING_DATE_PATTERN, Locale.US).format(date)
    }
}
