package com.velmebex.activities.utils.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.services.UserOperationService
import com.velmebex.services.model.request.AuthenticationRequest
import com.velmebex.services.model.response.AuthenticationResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.utils.data.ApplicationDataUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import kotlin.coroutines.CoroutineContext

/**
 * Handles the user authentication and keeps its state and stored data.
 */
open class AuthorizationProvider(context: Context) : CoroutineScope, KoinComponent {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + SupervisorJob()


    @Suppress("EXPERIMENTAL_API_USAGE")
    private val userOperationServiceDelegate =
        getKoin()._scopeRegistry.rootScope.let { rootScope -> lazy { rootScope.get<UserOperationService>() } }

    private var authenticationRequest = AuthenticationRequest()
    private var applicationDataUtils: ApplicationDataUtils
    private var authenticationResponse: MutableLiveData<AuthenticationResponse> =
        MutableLiveData()

    /**
     * Getters
     *
     */
    val userOperation: UserOperationService
        get() = getUserOperationService()

    /**
     * The user authentication error response
     */
    fun authErrorResponse(): String? {
        return authenticationResponse.value!!.error
    }

    /**
     * The user authentication error description
     */
    fun authErrorDescription(): String? {
        return authenticationResponse.value!!.errorDescription
    }

    private var accountOperationStatus: MutableLiveData<AccountOperationStatus> =
        MutableLiveData()

    /**
     * Current authentication operation status
     *
     * @return MutableLiveData<AccountOperationStatus>
     */
    fun accountOperationStatus() = accountOperationStatus

    fun applicationData() = applicationDataUtils

    init {
        applicationDataUtils = ApplicationDataUtils(context)
    }

    /**
     * Initialize the current operation
     *
     */
    fun iniAccountOperationStatus() {
        accountOperationStatus.postValue(AccountOperationStatus.INIT)
    }

    /**
     * Initialize all account values
     *
     */
    fun clearUserData() {
        authenticationRequest = AuthenticationRequest()
        authenticationResponse.postValue(AuthenticationResponse())
        accountOperationStatus = MutableLiveData()

        applicationDataUtils.clearData()
    }

    /**
     * Create the new authentication and call the userAuthentication function.
     *
     * @param email the e-mail
     * @param password the password
     */
    fun setAuthRequest(email: String, password: String) {
        authenticationRequest = AuthenticationRequest(email, password)
        userAuthentication()
    }

    /**
     * Returns the stored bearer token, renewing it first when it has expired.
     * Returns an empty string when the renewal fails.
     */
    suspend fun getCurrentUserToken(): String {
        var bearer  = ""
        try {
            bearer = if (applicationDataUtils.isTokenExpired()) {
                val tokenRequest = requestUserTokenAsync().await()

                when (tokenRequest) {
                    is UseCaseResponse.Success -> {
                        applicationDataUtils.setAuthorizationValue(tokenRequest.data!!)
                        authenticationResponse.postValue(tokenRequest.data)

                        applicationDataUtils.getBearerToken()
                    }
                    else -> {
                        ""
                    }
                }
            } else {
                applicationDataUtils.getBearerToken()
            }
        }
        catch (e : Exception){}

        return bearer
    }

    /**
     * Request a user authentication with the current credentials and then save the authentication data.
     *
     */
    private fun userAuthentication() {
        launch {
            val tokenRequest = requestUserTokenAsync().await()

            when (tokenRequest) {
                is UseCaseResponse.Success -> {
                    applicationDataUtils.setAuthorizationValue(tokenRequest.data!!)
                    applicationDataUtils.setLoggingValue(
                        authenticationRequest.userName!!,
                        authenticationRequest.password!!
                    )
                    accountOperationStatus.postValue(AccountOperationStatus.SING_IN_DONE)

                }
                is UseCaseResponse.FailureMessage -> {
                    authenticationResponse.postValue(tokenRequest.data)
                    accountOperationStatus.postValue(AccountOperationStatus.ERROR_SING_IN)

                }
                else -> {
                    // No answer from the server, such as no connection.
                    accountOperationStatus.postValue(AccountOperationStatus.NETWORK_ERROR)
                }
            }
        }
    }

    /**
     * Trying to get the updated user token
     *
     * @return UseCaseResponse<AuthenticationResponse>
     */
    private fun requestUserTokenAsync(): Deferred<UseCaseResponse<AuthenticationResponse>> {
        return async {
            getUserOperationService().userAuthentication(authenticationRequest)
        }
    }

    private fun getUserOperationService() : UserOperationService {
        return userOperationServiceDelegate.value
    }
}
