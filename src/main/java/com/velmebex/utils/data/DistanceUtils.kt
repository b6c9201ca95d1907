package com.velmebex.utils.data

import android.content.Context
import com.velmebex.R
import java.util.Locale

/**
 * Distance texts in the unit the user chose. The unit argument is the text of one of the
 * measure_* string resources, as given by ApplicationDataUtils.
 */
object DistanceUtils {

    private const val FEET_PER_METER = 3.28084
    private const val YARDS_PER_METER = 1.09361

    /**
     * A range in meters (the bluetooth range) with one decimal: "2.5 m", or in feet when the unit
     * is R.string.measure_feet: "8.2 ft".
     */
    fun toShortDistanceFormat(context: Context, meters: Double, unit: String): String {
        val value = if (unit == context.getString(R.string.measure_feet)) meters * FEET_PER_METER else meters
        return String.format(Locale.US, "%.1f %s", value, unit)
    }

    /**
     * A radius in meters (the safe zone accuracy) rounded to whole units: "150 m", or in yards
     * when the unit is R.string.measure_yard: "164 yd".
     */
    fun toMediumDistanceFormat(context: Context, meters: Double, unit: String): String {
        val value = when (unit) {
            context.getString(R.string.measure_yard) -> meters * YARDS_PER_METER
            context.getString(R.string.measure_feet) -> meters * FEET_PER_METER
            else -> meters
        }
        return String.format(Locale.US, "%d %s", Math.round(value), unit)
    }

    /**
     * A distance the server already gave in the requested unit (the location history total,
     * asked for with DistanceType), with two decimals: "12.35 km".
     */
    fun toLongDistanceFormat(context: Context, distance: Double, unit: String): String {
        val label = if (unit.isEmpty()) context.getString(R.string.measure_kilometer) else unit
        return String.format(Locale.US, "%.2f %s", distance, label)
    }
}
