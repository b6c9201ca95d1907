/*
 * Declares the Retrofit requests that create, update, delete and list the user's safe locations.
 * Each request sends its authorization header verbatim.
 */
package com.velmebex.services.api

import com.velmebex.services.model.request.SafeZoneRequest
import com.velmebex.services.model.response.SafeZoneResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface SafeLocationApi {

    @POST("/api/safelocations/")
    fun saveNewLocation(
            @Header("Authorization") token: String,
            @Body request: SafeZoneRequest
    ): Call<Void>

    /**
     * Replaces the location named in the path with the body sent by PUT.
     */
    @PUT("/api/safelocations/{safeLocationId}")
    fun updateLocation(
            @Header("Authorization") token: String,
            @Path("safeLocationId") locationId: Long,
            @Body request: SafeZoneRequest
    ): Call<Void>

    /**
     * Deletion is a bodyless POST to a /delete sub-path, not an HTTP DELETE.
     */
    @POST("/api/safelocations/{safeLocationId}/delete")
    fun delete(
            @Header("Authorization") token: String,
            @Path("safeLocationId") locationId: Long
    ): Call<Void>

    @GET("/api/safelocations")
    fun getByUser(
            @Header("Authorization") token: String
    ): Call<List<SafeZoneResponse>>

}
