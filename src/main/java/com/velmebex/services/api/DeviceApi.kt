/*
 * Describes the Retrofit requests for the user's devices: listing and lookup, location history and
 * map points, Bluetooth-reported positions, notification and usage-mode settings, image upload,
 * and history deletion. Every method sends an Authorization header verbatim, and most address one
 * device through a deviceId path segment. Both history queries take a RequestDate string and an
 * offset that defaults to DateUtils.timezone().
 */
package com.velmebex.services.api

import com.velmebex.services.model.request.DeviceRegistrationRequest
import com.velmebex.services.model.response.DeviceResponse
import com.velmebex.services.model.response.ImageResponse
import com.velmebex.services.model.response.LocationHistoryResponse
import com.velmebex.services.model.response.LocationPointsResponse
import com.velmebex.services.model.response.UsageModeResponse
import com.velmebex.utils.data.DateUtils
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface DeviceApi {

    @GET("/api/v2/devices")
    fun getDevices(@Header("Authorization") token: String)
            : Call<List<DeviceResponse>>
    
    /**
     * Uses the same path as getDevices. The SerialNumber query tells the two apart, and this
     * response is converted as a single DeviceResponse instead of a list.
     */
    @GET("/api/v2/devices")
    fun getDeviceBySerialNumber(@Header("Authorization") token: String,
                                @Query("SerialNumber") serialNumber: String)
            : Call<DeviceResponse>
    
    /**
     * The offSet default is evaluated anew on every call that omits it, not once. measurement is
     * sent as the DistanceType query.
     */
    @GET("/api/devices/v3/{deviceId}/locationHistoryDetails")
    fun getLocationHistory(@Header("Authorization") token: String,
                           @Path("deviceId") deviceId: Long,
                           @Query("RequestDate") requestDate: String,
                           @Query("DistanceType") measurement: String,
                           @Query("OffSet") offSet: Long = DateUtils.timezone()
    ): Call<LocationHistoryResponse>

    @GET("/api/devices/v3/{deviceId}/locationHistoryMap")
    fun getLocationPoints(@Header("Authorization") token: String,
                          @Path("deviceId") deviceId: Long,
                          @Query("RequestDate") requestDate: String,
                          @Query("OffSet") offSet: Long = DateUtils.timezone())
            : Call<LocationPointsResponse>

    /**
     * Position, accuracy and batteryVoltage are sent as form fields, each converted to its string
     * form.
     */
    @FormUrlEncoded
    @POST("/api/devices/{deviceId}/bluetoothLocation")
    fun updateBluetoothLocation(@Header("Authorization") token: String,
                                @Path("deviceId") deviceId: Long,
                                @Field("latitude") latitude: Double,
                                @Field("longitude") longitude: Double,
                                @Field("accuracy") accuracy: Double,
                                @Field("batteryVoltage") batteryVoltage: Int)
            : Call<Void>

    /**
     * Sends an empty POST, so only the device in the path identifies what changes.
     */
    @POST("/api/v2/devices/{deviceId}/switchnotifications")
    fun switchDeviceNotifications(@Header("Authorization") token: String,
                                  @Path("deviceId") deviceId: Long)
            : Call<Void>

    /**
     * With no leading slash, this path and the one in getUsagesModes resolve relative to the base
     * URL's path instead of from the host root.
     */
    @POST("api/devices/v3/associate")
    fun saveOrUpdateDevice(@Header("Authorization") token: String,
                           @Body request: DeviceRegistrationRequest)
            : Call<Void>

    @FormUrlEncoded
    @POST("/api/devices/v3/{deviceId}/usageMode")
    fun sedUsageMode(@Header("Authorization") token: String,
                     @Path("deviceId") deviceId: Long,
                     @Field("usageMode") usageMode: String)
            : Call<Void>

    @GET("api/devices/v3/{deviceId}/usageModesSettings")
    fun getUsagesModes(@Header("Authorization") token: String,
                       @Path("deviceId") deviceId: Long)
            : Call<List<UsageModeResponse>>

    @Multipart
    @POST("/api/devices/v3/{deviceId}/image")
    fun uploadDeviceImage(@Header("Authorization") token: String,
                          @Path("deviceId") deviceId: Long,
                          @Part photo: MultipartBody.Part)
            : Call<ImageResponse>

    /**
     * Uses HTTP DELETE with no body, and only the status code is reported back.
     */
    @DELETE("/api/v2/devices/{deviceId}/locationHistory")
    fun clearLocationHistory(@Header("Authorization") token: String,
                                 @Path("deviceId") deviceId: Long)
            : Call<Void>

}
