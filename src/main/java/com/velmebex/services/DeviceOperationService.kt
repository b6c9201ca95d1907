/*
 * Wraps the backend's device endpoints in blocking calls that return a UseCaseResponse instead of
 * throwing. Every method except switchDeviceNotifications follows one path: it builds a DeviceApi
 * proxy from the shared Retrofit, creates the Call and executes it on the calling thread. A 2xx
 * response then maps to Success, while any other status, or a caught IOException or
 * RuntimeException, maps to Failure. The only state is the Koin root scope and the lazily resolved
 * Retrofit, so Koin must be running before this class is constructed.
 */
package com.velmebex.services

import com.velmebex.services.api.DeviceApi
import com.velmebex.services.model.request.DeviceRegistrationRequest
import com.velmebex.services.model.response.DeviceResponse
import com.velmebex.services.model.response.ImageResponse
import com.velmebex.services.model.response.LocationHistoryResponse
import com.velmebex.services.model.response.LocationPointsResponse
import com.velmebex.services.model.response.UsageModeResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.services.model.response.baseMessage.BackendErrorResponse
import com.velmebex.utils.data.DateUtils

import java.io.File
import java.io.IOException
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.koin.core.KoinComponent
import org.koin.core.scope.Scope

import retrofit2.Call
import retrofit2.Retrofit

/**
 * Call.execute blocks until the response arrives, so callers must use these methods off the main
 * thread; on Android a main-thread request throws NetworkOnMainThreadException, which the
 * RuntimeException branches return as a Failure.
 */
class DeviceOperationService : KoinComponent {
    /**
     * Resolved eagerly when the service is constructed, unlike retrofit below, so the Koin context
     * must already exist at that moment.
     */
    private val rootScope: Scope = getKoin()._scopeRegistry.rootScope
    /**
     * Fetched from the root scope on first use and then shared by every method, though
     * retrofit.create still builds a fresh DeviceApi proxy on each request.
     */
    private val retrofit: Retrofit by lazy { rootScope.get<Retrofit>() }

    /**
     * A 2xx answer with no body, such as a 204, still counts as Success carrying null here,
     * whereas the location and usage-mode methods treat a missing body as Failure.
     */
    fun getByUser(token: String): UseCaseResponse<List<DeviceResponse>> {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<List<DeviceResponse>> = apiService.getDevices(token)
        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                if (result.body() != null) {
                    UseCaseResponse.Success(result.body())
                } else {
                    UseCaseResponse.Success(null)
                }
            } else {
                // Any non-2xx status, e.g. 401 or 500, becomes a Failure whose message is the
                // NULL_BODY_ERROR name; neither the status code nor the error body is passed on.
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            // IOException covers network and timeout failures, and RuntimeException covers errors
            // raised inside execute, such as a body the converter cannot read; other throwables,
            // including Error, are not caught.
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }

    fun getBySerialNumber(token: String, serialNumber: String): UseCaseResponse<DeviceResponse> {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<DeviceResponse> = apiService.getDeviceBySerialNumber(token, serialNumber)
        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                if (result.body() != null) {
                    UseCaseResponse.Success(result.body())
                } else {
                    UseCaseResponse.Success(null)
                }
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }

    /**
     * Only the status matters: any 2xx yields Success(null) whatever the body, and any other
     * status yields Failure.
     */
    fun saveOrUpdateDevice(token: String, deviceDetail: DeviceRegistrationRequest): UseCaseResponse<Void> {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<Void> = apiService.saveOrUpdateDevice(token, deviceDetail)
        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                UseCaseResponse.Success(null)
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }

    /**
     * Sends the file as a multipart part named photo, declared as image/jpg whatever its real
     * format, with file.name as the part's file name.
     */
    fun uploadDeviceImage(token: String, deviceId: Long, file: File): UseCaseResponse<ImageResponse> {
        // OkHttp reads the file only while writing the body during execute, so a missing or
        // unreadable file surfaces as an IOException inside the try and returns as Failure.
        val requestBody = RequestBody.create(MediaType.parse("image/jpg"), file)
        val photo: MultipartBody.Part = MultipartBody.Part.createFormData("photo", file.name, requestBody)
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<ImageResponse> = apiService.uploadDeviceImage(token, deviceId, photo)

        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                // The body is passed on unchecked, so a 2xx with no body gives Success(null), as
                // in getByUser.
                UseCaseResponse.Success(result.body())
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }

    fun clearLocationHistory(token: String, deviceId: Long): UseCaseResponse<Void> {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<Void> = apiService.clearLocationHistory(token, deviceId)
        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                UseCaseResponse.Success(null)
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }

    /**
     * day is sent as the string DateUtils.simpleDateFormat produces, and measurement is passed
     * through unchanged.
     */
    fun getLocationHistory(token: String, deviceId: Long, day: Date, measurement: String): UseCaseResponse<LocationHistoryResponse> {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<LocationHistoryResponse> = apiService.getLocationHistory(token, deviceId, DateUtils.simpleDateFormat(day), measurement)
        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                if (result.body() != null) {
                    UseCaseResponse.Success(result.body())
                } else {
                    // A 2xx with no body is a Failure here, so a Success from this method always
                    // carries a non-null history.
                    UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
                }
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }

    /**
     * Same contract as getLocationHistory without a measurement argument: a Success always carries
     * a body.
     */
    fun getLocationPoints(token: String, deviceId: Long, day: Date): UseCaseResponse<LocationPointsResponse> {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<LocationPointsResponse> = apiService.getLocationPoints(token, deviceId, DateUtils.simpleDateFormat(day))
        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                if (result.body() != null) {
                    UseCaseResponse.Success(result.body())
                } else {
                    UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
                }
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }

    /**
     * Neither the response nor its status is checked or returned, and nothing is caught, so an
     * IOException or RuntimeException from execute propagates to the caller.
     */
    fun switchDeviceNotifications(token: String, deviceId: Long) {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        apiService.switchDeviceNotifications(token, deviceId).execute()
    }

    /**
     * As with the location methods, Success is produced only when a 2xx response has a body.
     */
    fun getUsageModes(token: String, deviceId: Long): UseCaseResponse<List<UsageModeResponse>> {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<List<UsageModeResponse>> = apiService.getUsagesModes(token, deviceId)

        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                if (result.body() != null) {
                    UseCaseResponse.Success(result.body())
                } else {
                    UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
                }
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }

    /**
     * Status-only mapping: a 2xx yields Success(null), and any other status yields Failure.
     */
    fun sedUsageMode(token: String, deviceId: Long, usageMode: String): UseCaseResponse<Void> {
        val apiService: DeviceApi = retrofit.create(DeviceApi::class.java)
        val call: Call<Void> = apiService.sedUsageMode(token, deviceId, usageMode)

        return try {
            val result = call.execute()
            if (result.isSuccessful) {
                UseCaseResponse.Success(null)
            } else {
                UseCaseResponse.Failure(Exception(BackendErrorResponse.NULL_BODY_ERROR.name))
            }
        } catch (exception: IOException) {
            UseCaseResponse.Failure(exception)
        } catch (exception: RuntimeException) {
            UseCaseResponse.Failure(exception)
        }
    }
}
