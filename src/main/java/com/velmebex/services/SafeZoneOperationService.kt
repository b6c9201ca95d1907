/*
 * Turns the safe-zone endpoints of SafeLocationApi into blocking calls that return a
 * UseCaseResponse instead of throwing. Each public method builds the API proxy from the
 * Koin-injected Retrofit and runs the Call on the caller's thread. The list read maps its own
 * response, while the three writes share doRequest, which turns a bodiless 2xx into Success(null)
 * and any other status into a FailureMessage.
 */
package com.velmebex.services

import com.velmebex.services.api.SafeLocationApi
import com.velmebex.services.model.request.SafeZoneRequest
import com.velmebex.services.model.response.SafeZoneResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.services.model.response.baseMessage.BackendErrorResponse
import org.koin.core.KoinComponent
import org.koin.core.inject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException

class SafeZoneOperationService : KoinComponent {
    /**
     * Resolved from Koin lazily on first access, so a Retrofit definition must be registered
     * before any method here runs.
     */
    private val retrofit: Retrofit by inject()

    fun getByUser(token: String): UseCaseResponse<List<SafeZoneResponse>> {
        val safeZoneApi: SafeLocationApi = retrofit.create(SafeLocationApi::class.java)
        val call: Call<List<SafeZoneResponse>> = safeZoneApi.getByUser(token)
        return try {
            val response: Response<List<SafeZoneResponse>> = call.execute()
            // A 2xx with no body and a non-2xx status both end as Failure with the NULL_BODY_ERROR
            // name, so the caller can't tell them apart.
            if (response.isSuccessful) {
                val receivedResponse = response.body()
                if (receivedResponse != null) UseCaseResponse.Success(receivedResponse)
                else UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }

    fun saveNewZone(token: String, safeZoneRequest: SafeZoneRequest): UseCaseResponse<String?> {
        val safeZoneApi: SafeLocationApi = retrofit.create(SafeLocationApi::class.java)
        return doRequest(safeZoneApi.saveNewLocation(token, safeZoneRequest))
    }

    fun deleteSafeZone(token: String, zoneId: Long) : UseCaseResponse<String?> {
        val safeZoneApi: SafeLocationApi = retrofit.create(SafeLocationApi::class.java)
        return doRequest(safeZoneApi.delete(token, zoneId))
    }

    fun updateSafeZone(token: String, safeZoneRequest: SafeZoneRequest): UseCaseResponse<String?> {
        val safeZoneApi: SafeLocationApi = retrofit.create(SafeLocationApi::class.java)
        // The zone id is sent twice: as its own argument, taken from safeLocationId, and inside
        // the request body.
        return doRequest(safeZoneApi.updateLocation(token, safeZoneRequest.safeLocationId, safeZoneRequest))
    }

    private fun doRequest(call: Call<Void>): UseCaseResponse<String?> {
        return try {
            val response: Response<Void> = call.execute()
            if (response.isSuccessful) {
                UseCaseResponse.Success(null)
            } else {
                UseCaseResponse.FailureMessage(BackendErrorResponse.NULL_BODY_ERROR.name)
            }
        } catch (e: IOException) {
            UseCaseResponse.Failure(e)
        } catch (e: RuntimeException) {
            UseCaseResponse.Failure(e)
        }
    }
}
