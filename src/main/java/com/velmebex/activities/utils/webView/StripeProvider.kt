/*
 * Supplies the Stripe SDK with ephemeral keys by fetching them from the backend through the
 * injected AuthorizationProvider. createEphemeralKey launches a coroutine and runs the request on
 * the IO dispatcher, using the stored bearer token and the requested API version. It then hands
 * the raw response body to the SDK listener. isEphemeralKeyProvider reports each outcome to
 * observers through postValue, which is safe to call off the main thread.
 */
package com.velmebex.activities.utils.webView

import androidx.lifecycle.MutableLiveData
import com.velmebex.activities.utils.viewModel.AuthorizationProvider
import com.velmebex.services.model.response.UseCaseResponse
import com.stripe.android.EphemeralKeyProvider
import com.stripe.android.EphemeralKeyUpdateListener
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

class StripeProvider : EphemeralKeyProvider, CoroutineScope, KoinComponent {

    private val authorizationProvider: AuthorizationProvider by inject()

    val isEphemeralKeyProvider = MutableLiveData<Boolean>()

    /**
     * The getter builds a new SupervisorJob on every read, so each launched coroutine gets its own
     * job and none is cancelled by this class.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + SupervisorJob()

    override fun createEphemeralKey(
        apiVersion: String,
        keyUpdateListener: EphemeralKeyUpdateListener
    ) {
        launch {
            when (
                val result = withContext(Dispatchers.IO) {
                    authorizationProvider.userOperation
                        .getStripeKey(authorizationProvider.applicationData().getBearerToken(), StripeRequest(apiVersion))
                }
            ) {
                is UseCaseResponse.Failure -> {
                    keyUpdateListener.onKeyUpdateFailure(0, "")
                    isEphemeralKeyProvider.postValue(false)
                }
                is UseCaseResponse.Success -> {
                    // A Success is expected to carry a body; a null one makes !! throw inside the
                    // coroutine.
                    val data = result.data!!.string()

                    keyUpdateListener.onKeyUpdate(data)
                    isEphemeralKeyProvider.postValue(true)
                }
            }
        }
    }
}
