/*
 * Declares the Retrofit requests for sign-in, registration, password changes, profile and app
 * settings, push registration, and the Stripe subscription store. Each method describes one HTTP
 * request, and Retrofit supplies the implementation whose returned Call the caller executes or
 * enqueues. Most methods take an Authorization header string that is sent verbatim, so the caller
 * must include any scheme prefix. Methods returning Call<Void> report only success or failure
 * through the status code.
 */
package com.velmebex.services.api

import com.velmebex.activities.utils.webView.StripeRequest
import com.velmebex.services.model.request.AccountRequest
import com.velmebex.services.model.request.SubscriptionPlan
import com.velmebex.services.model.response.AccountResponse
import com.velmebex.services.model.response.AuthenticationResponse
import com.velmebex.services.model.response.SettingResponse
import com.velmebex.services.model.response.SmsVerificationResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface AccountApi {

    /**
     * Sends the credentials as a form body. Client id, secret and grant type have defaults, so
     * callers normally pass only the username and password.
     */
    @FormUrlEncoded
    @POST("/Token")
    fun authentication(
            @Field("username") userName: String,
            @Field("password") password: String,
            @Field("client_id") clientId: String = "YOUR_CLIENT_ID",
            @Field("client_secret") clientSecret: String = "YOUR_CLIENT_SECRET",
            @Field("grant_type") grantType: String = "password"
    ): Call<AuthenticationResponse>

    @POST("/api/account/register")
    fun createAccount(
            @Body request: AccountRequest
    ): Call<Void>

    /**
     * Both the new password and its confirmation are sent, and no comparison between them happens
     * here.
     */
    @FormUrlEncoded
    @POST("/api/account/setPassword")
    fun updatePassword(
            @Header("Authorization") token: String,
            @Field("newPassword") password: String,
            @Field("confirmPassword") confirmPassword: String
    ): Call<Void>

    @FormUrlEncoded
    @POST("/api/account/recoverPassword")
    fun recoverPassword(
            @Field("email") email: String,
            @Field("clientId") clientId: String = "YOUR_CLIENT_ID"
    ): Call<Void>

    @POST("/api/account/logout")
    fun singOut(@Header("Authorization") token: String): Call<Void>

    /**
     * The header carries the session authorization and the token field carries the push token.
     * Platform and deviceType default to fixed Android values.
     */
    @FormUrlEncoded
    @POST("/api/customers/pushNotificationEndpoint")
    fun enablePushNotification(
            @Header("Authorization") authorization: String,
            @Field("token") token: String,
            @Field("MobileId") mobileId: String,
            @Field("platform") platform: String = "android",
            @Field("deviceType") deviceType: String = "Android_v2"
    ): Call<Void>

    /**
     * Needs no Authorization header, so it can be called before sign-in.
     */
    @GET("/api/distributors/{clientId}/appSettings")
    fun getSettings(@Path("clientId") clientId: String = "YOUR_CLIENT_ID")
            : Call<SettingResponse>

    @GET("/api/Account/BasicInfo")
    fun getAccountData(@Header("Authorization") token: String)
            : Call<AccountResponse>

    @FormUrlEncoded
    @POST("/api/customers")
    fun accountUpdate(
            @Header("Authorization") token: String,
            @Field("name") name: String,
            @Field("lastName") lastName: String,
            @Field("phoneNumber") phoneNumber: String?,
            @Field("cellPhoneNumber") cellPhoneNumber: String?,
            @Field("enableSmsNotifications") enableSmsNotifications: Boolean
    ): Call<Void>

    @FormUrlEncoded
    @POST("/api/customers/sendSmsVerification")
    fun sendSmsVerificationCode(
            @Header("Authorization") authorization: String,
            @Field("phoneNumber") phoneNumber: String
    ): Call<SmsVerificationResponse>

    /**
     * deviceId fills the path segment, so plans are fetched for one device at a time.
     */
    @GET("/api/store/getstripeplans/{deviceId}")
    fun getStripePlans(@Header("Authorization") token: String,
                       @Path("deviceId") deviceId: Long)
            : Call<ArrayList<SubscriptionPlan>>

    /**
     * Returns the raw ResponseBody without conversion, so the caller must read it and close it.
     */
    @POST("/api/store/stripeEphemeralKey")
    fun getStripeKey(@Header("Authorization") token: String,
                     @Body request: StripeRequest)
            : Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/store/checkoutSubscription")
    fun checkoutSubscription(
            @Header("Authorization") token: String,
            @Field("DeviceId") deviceId: Long,
            @Field("ServicePlan") servicePlan: String
    ): Call<Void>

    /**
     * With no leading slash, this path resolves relative to the base URL's path. The
     * slash-prefixed paths above resolve from the host root instead.
     */
    @FormUrlEncoded
    @POST("api/store/applyCode")
    fun applyCode(
            @Header("Authorization") authorization: String,
            @Field("deviceId") deviceId: Long,
            @Field("code") code: String
    ): Call<Void>
}
