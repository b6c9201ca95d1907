/*
 * Gson model of a customer account response, with each annotation naming the JSON key for its
 * property.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON keep their defaults of empty text, zero or false. Only name,
 * lastName, the two phone numbers and the SMS flag are var.
 */
data class AccountResponse(
        @SerializedName("CustomerId")
        val id: Long = 0,
        @SerializedName("FullName")
        val fullName: String = "",
        @SerializedName("Name")
        var name: String = "",
        @SerializedName("LastName")
        var lastName: String = "",
        @SerializedName("Email")
        val email: String = "",
        @SerializedName("PhoneNumber")
        var phoneNumber: String = "",
        @SerializedName("CellPhoneNumber")
        var cellPhoneNumber: String = "",
        @SerializedName("EnableSmsNotifications")
        var enableNotification: Boolean = false
)
