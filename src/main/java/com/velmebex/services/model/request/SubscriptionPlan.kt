/*
 * Describes one subscription plan as Gson reads it; the keys mix lower camel case and capitalized
 * forms, so each property names its exact JSON key.
 */
package com.velmebex.services.model.request

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only nextBillingDate is nullable; since every parameter has a default, the class also gets a
 * no-argument constructor.
 */
data class SubscriptionPlan(
        @SerializedName("id")
        val id: String = "",
        @SerializedName("name")
        val name: String = "",
        @SerializedName("BillingCostIncludingDiscount")
        val billingCostIncludingDiscount: Double = 0.0,
        @SerializedName("NextBillingDate")
        val nextBillingDate: Date? = null,
        @SerializedName("BillingCost")
        val billingCost: Double = 0.0,
        @SerializedName("HasTrialPeriodEnabled")
        val hasTrialPeriodEnabled: Boolean = false,
        @SerializedName("SubscriptionMonths")
        val subscriptionMonths: Int = 0,
        @SerializedName("Discount")
        val discount: Double = 0.0,
        @SerializedName("priceDescription")
        val priceDescription: String = "",
        @SerializedName("billingDescription")
        val billingDescription: String = ""
)
