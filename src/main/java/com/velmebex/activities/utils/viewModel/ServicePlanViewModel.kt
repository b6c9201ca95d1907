/*
 * Sends the user's chosen plan for a device to the server, either the selected subscription plan's
 * id or the selected prepaid plan's code. Each call fetches the current token in a coroutine,
 * stops silently if it is null or empty, then makes the request on the IO dispatcher.
 */
package com.velmebex.activities.utils.viewModel

import androidx.lifecycle.MutableLiveData

import com.velmebex.services.model.request.PrepaidPlan
import com.velmebex.services.model.request.SubscriptionPlan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent

class ServicePlanViewModel: AccountViewModel(), KoinComponent {
    var servicePlanSelected: MutableLiveData<SubscriptionPlan> = MutableLiveData()
    var prepaidPlanSelected: MutableLiveData<PrepaidPlan> = MutableLiveData()

    fun checkoutPlan(deviceId: Long) {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty())
                return@launch

            withContext(Dispatchers.IO) {
                // servicePlanSelected must be set before this call, because an empty value throws
                // here.
                getUserOperation().applyServicePlan(token, deviceId,
                    servicePlanSelected.value!!.id
                )
            }
        }
    }

    fun applyCode(deviceId: Long) {
        launch {
            val token = getCurrentToken()
            if (token.isNullOrEmpty())
                return@launch

            withContext(Dispatchers.IO) {
                // prepaidPlanSelected must likewise be set first.
                getUserOperation().applyCode(token, deviceId, prepaidPlanSelected.value!!.code)
            }
        }
    }
}
