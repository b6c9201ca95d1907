/*
 * Sends analytics events to Mixpanel, titled by the MixPanelEvent constant's name, with the user's
 * id, phone, email and full name attached as properties.
 */
package com.velmebex.services

import android.content.Context

import com.velmebex.services.model.response.AccountResponse
import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONObject
import org.koin.core.KoinComponent

class MixPanelService(private val context: Context) : KoinComponent {
    private val mixPanelApi: MixpanelAPI = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN")

    fun sendEventToMixPanel(event: MixPanelEvent, userAccount: AccountResponse) {
        mixPanelApi.track(event.name, buildUserData(userAccount))
    }

    /**
     * org.json drops a key whose value is null, so an account with no email sends only the other
     * three properties.
     */
    private fun buildUserData(userAccount: AccountResponse): JSONObject {
        return JSONObject()
                .put("customer_id", userAccount.id)
                .put("phone", userAccount.phoneNumber)
                .put("email", userAccount.email)
                .put("name", userAccount.fullName)
    }

}
