package com.velmebex.utils.data

import java.text.NumberFormat
import java.util.Locale

/**
 * Number rules: the safe zone radius range behind the seek bar and money texts.
 */
object IntegerUtils {

    private const val MIN_ACCURACY_RADIUS = 50.0
    private const val MAX_ACCURACY_RADIUS = 250.0

    /**
     * Safe zone radius in meters accepted by the API. The seek bar runs from 0 to 200, so its
     * whole span maps onto this range.
     */
    val ACCURACY_RANGE_RADIUS: ClosedFloatingPointRange<Double> = MIN_ACCURACY_RADIUS..MAX_ACCURACY_RADIUS

    /**
     * Seek bar progress to a radius in meters: progress 0 gives 50.0, 200 gives 250.0. Values
     * outside the bar are kept inside the range.
     */
    fun toAccuracyValue(progress: Int): Double {
        return (MIN_ACCURACY_RADIUS + progress).coerceIn(MIN_ACCURACY_RADIUS, MAX_ACCURACY_RADIUS)
    }

    /**
     * Amount in US dollars with two decimals: 9.5 gives "$9.50".
     */
    fun toMoneyFormat(amount: Double): String {
        return NumberFormat.getCurrencyInstance(Locale.US).format(amount)
    }
}
