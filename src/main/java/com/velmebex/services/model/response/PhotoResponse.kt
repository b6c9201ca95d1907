/*
 * Reads the imageUrl key of a photo reply, empty when absent.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

data class PhotoResponse(
    @SerializedName("imageUrl")
    val imageUrl: String = ""
)
