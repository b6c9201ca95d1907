/*
 * Gson model of a token response whose snake_case keys are mapped by the annotations, holding
 * token fields next to error and error_description text.
 */
package com.velmebex.services.model.response

import com.google.gson.annotations.SerializedName

/**
 * expire is the only var field.
 */
data class AuthenticationResponse(
		@SerializedName("access_token")
		val accessToken: String = "",
		@SerializedName("token_type")
		val tokenType: String = "",
		@SerializedName("expires_in")
		var expire: Int = 0,
		@SerializedName("userName")
		val userName: String = "",
		@SerializedName("error")
		val error: String = "",
		@SerializedName("error_description")
		val errorDescription: String = ""
)
