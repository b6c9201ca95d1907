/*
 * Turns the account, settings, payment and push-registration endpoints of AccountApi into blocking
 * calls, most of which return a UseCaseResponse. Each method builds the API proxy from the
 * Koin-injected Retrofit, creates a Call and runs execute() on the caller's thread. A 2xx becomes
 * Success, a non-2xx becomes Failure or FailureMessage, and an IOException or RuntimeException
 * becomes Failure. Sign-in and sign-up parse the server's error body with Gson, so the caller gets
 * a typed error object; the other methods report a non-2xx with the NULL_BODY_ERROR name.
 * applyServicePlan and applyCode return nothing and catch nothing.
 */
package com.velmebex.services

import com.velmebex.activities.utils.webView.StripeRequest
import com.velmebex.services.api.AccountApi
import com.velmebex.services.model.request.AccountRequest
import com.velmebex.services.model.request.AuthenticationRequest
import com.velmebex.services.model.response.AccountResponse
import com.velmebex.services.model.response.AuthenticationResponse
import com.velmebex.services.model.response.SettingResponse
import com.velmebex.services.model.response.SignUpResponse
import com.velmebex.services.model.response.SmsVerificationResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.services.model.response.baseMessage.BackendErrorResponse
import com.google.gson.Gson
import okhttp3.ResponseBody
import org.koin.core.KoinComponent
import org.koin.core.inject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException

class UserOperationService: KoinComponent {
    /**
     * Looked up from Koin on first access, so a Retrofit must be registered before the first call;
     * each method still builds its own AccountApi proxy from it.
     */
    private val retrofit: Retrofit  by inject()

    fun userAuthentication(authenticationRequest: AuthenticationRequest): UseCaseResponse<AuthenticationResponse> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        // The !! on userName and password runs before the try block, so a request with either
        // field null throws NullPointerException to the caller instead of yielding Failure.
        val call: Call<AuthenticationResponse> = accountApi.authentication(authenticationRequest.userName!!,authenticationRequest.password!!)
        return try {
            val response: Response<AuthenticationResponse> = call.execute()
            // On a 2xx the body is passed on as it is, so Success may carry null here, unlike
            // getUserData, which turns a missing body into Failure.
            if (response.isSuccessful) UseCaseResponse.Success(if(response.body() != null) response.body() else null) else {
                // The error body is decoded into the same AuthenticationResponse type. A missing
                // error body (the !!) or malformed JSON raises a RuntimeException, and reading the
                // body can raise an IOException; the catches below turn both into Failure. An
                // empty error body makes Gson return null, which gives FailureMessage(null).
                val errorBody = Gson().fromJson(response.errorBody()!!.string(), AuthenticationResponse::class.java)
                UseCaseResponse.FailureMessage(errorBody)
            }
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

    fun sendUserAccount(accountRequest: AccountRequest): UseCaseResponse<SignUpResponse> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<Void> = accountApi.createAccount(accountRequest)
        return try {
            val response: Response<Void> = call.execute()
            if (response.isSuccessful) {
                UseCaseResponse.Success(null)
            } else {
                // The error body is decoded the same way as for sign-in, but into SignUpResponse;
                // a 2xx has no body, so Success carries null.
                val errorBody = Gson().fromJson(response.errorBody()!!.string(), SignUpResponse::class.java)
                UseCaseResponse.FailureMessage(errorBody)
            }
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

    fun getUserData(token: String): UseCaseResponse<AccountResponse> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<AccountResponse> = accountApi.getAccountData(token)
        return try {
            val response: Response<AccountResponse> = call.execute();
            // Both a 2xx without a body and any non-2xx give Failure with the NULL_BODY_ERROR
            // name, and the HTTP status code is not kept.
            if (response.isSuccessful) {
                val receivedResponse = response.body()
                if (receivedResponse != null) UseCaseResponse.Success(receivedResponse)
                else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (e: IOException) {
            UseCaseResponse.Failure(e);
        }
        catch (e: RuntimeException) {
            UseCaseResponse.Failure(e);
        }
    }

    fun recoverPassword(email: String): UseCaseResponse<String?> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<Void> = accountApi.recoverPassword(email)

        return try {
            val response : Response<Void> = call.execute()
            // A non-2xx is reported as FailureMessage with the error name, while updatePassword,
            // updateAccountData and singOut report it as Failure wrapping an Exception, so callers
            // must handle both shapes.
            if (response.isSuccessful) UseCaseResponse.Success(null) else UseCaseResponse.FailureMessage(BackendErrorResponse.NULL_BODY_ERROR.name)
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

    /**
     * password and confirmPassword are both forwarded; nothing here compares them, so any match
     * check is left to the server.
     */
    fun updatePassword(token: String, password: String, confirmPassword: String): UseCaseResponse<String?> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<Void> = accountApi.updatePassword(token, password, confirmPassword)
        return try {
            val response: Response<Void> = call.execute()
            if(response.isSuccessful) UseCaseResponse.Success(null)
            else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

    fun updateAccountData(token: String, name: String, lastName: String, phone: String?, cellphone: String?, notifications: Boolean): UseCaseResponse<String?> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<Void> = accountApi.accountUpdate(token, name, lastName, phone, cellphone, notifications)
        return try {
           val response: Response<Void> = call.execute();
           if(response.isSuccessful) UseCaseResponse.Success(null) else {UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))}
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
   }

    fun sendSmsVerificationCode(token: String, phone: String): UseCaseResponse<SmsVerificationResponse?> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<SmsVerificationResponse> = accountApi.sendSmsVerificationCode(token, phone)
        return try {
            val response: Response<SmsVerificationResponse> = call.execute()
            if(response.isSuccessful) {
                val receivedResponse = response.body()
                // The return type allows a null payload, but Success is only built here with a
                // non-null body.
                if (receivedResponse != null) UseCaseResponse.Success(receivedResponse)
                else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            } else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

    fun singOut(token: String): UseCaseResponse<String?> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<Void> = accountApi.singOut(token)
        return try {
            val response: Response<Void> = call.execute()
            if(response.isSuccessful) UseCaseResponse.Success(null) else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
        } catch (e: IOException) {
            UseCaseResponse.Failure(e);
        }catch (e: RuntimeException) {
            UseCaseResponse.Failure(e);
        }
    }

    /**
     * Like sign-in, sign-up and the password reset, this request is sent without an authorization
     * token.
     */
    fun getSettings(): UseCaseResponse<SettingResponse> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<SettingResponse> = accountApi.getSettings()
        return try {
            val response: Response<SettingResponse> = call.execute()
            if (response.isSuccessful) {
                val receivedResponse = response.body()
                if (receivedResponse != null) UseCaseResponse.Success(receivedResponse)
                else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            } else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e : RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

    fun getStripeKey(token: String, stripeRequest: StripeRequest): UseCaseResponse<ResponseBody?> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<ResponseBody> = accountApi.getStripeKey(token, stripeRequest)
        return try {
            val response: Response<ResponseBody> = call.execute();
            if(response.isSuccessful) {
                val receivedResponse = response.body()
                // The ResponseBody is returned unread and still open, so the caller must consume
                // and close it.
                if (receivedResponse != null) UseCaseResponse.Success(receivedResponse)
                else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            } else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

    /**
     * The Response is discarded and nothing is caught, so an IOException or RuntimeException from
     * execute() reaches the caller, and a non-2xx status gives the caller no signal.
     */
    fun applyServicePlan(token: String, deviceId: Long, servicePlan: String) {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<Void> = accountApi.checkoutSubscription(token, deviceId, servicePlan)
        call.execute()
    }

    /**
     * Same handling as applyServicePlan: the result is ignored and exceptions from execute()
     * propagate.
     */
    fun applyCode(token: String, deviceId: Long, code: String) {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<Void> = accountApi.applyCode(token, deviceId, code)
        call.execute()
    }

    /**
     * authorization and token are two separate strings passed in that order to
     * enablePushNotification, so swapping them sends the wrong values; because the endpoint
     * returns no body, success is always Success(null).
     */
    fun registerFirebaseTokenOnServer(authorization: String, token: String, deviceId: String): UseCaseResponse<Void?> {
        val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
        val call: Call<Void> = accountApi.enablePushNotification(authorization, token, deviceId)
        return try {
            val response: Response<Void> = call.execute()
            if(response.isSuccessful) UseCaseResponse.Success(null) else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

}
