/*
 * Wraps one nullable image URL that defaults to empty text.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

data class ImageResponse(
		@SerializedName("imageUrl")
		var imageUrl: String? = ""
)
