/*
 * Tests push messaging end to end. The app registers its messaging token and device id on the
 * backend, and NotificationService, started directly as the messaging service, turns incoming
 * intents into notifications. deliver builds the service with an intent of the given action and
 * extras and runs one start command. notifications reads what was posted through the shadow
 * NotificationManager. Some tests call stopApp before delivering, so the service runs with the app
 * closed. One test expires the stored token first, and then neither a new token nor a message may
 * have any effect.
 */
package com.velmebex.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velmebex.R
import com.velmebex.TestBackend
import com.velmebex.activities.MainActivity
import com.velmebex.activities.StartupFragment
import com.velmebex.activities.login.LoginFragment
import com.velmebex.activities.map.MapDeviceMakerFragment
import com.velmebex.idleUntil
import com.velmebex.services.model.response.AuthenticationResponse
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.utils.data.ApplicationDataUtils
import com.velmebex.utils.notification.NotificationHelper
import com.velmebex.waitForScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Push: the token registered on the server at start and after login, and incoming messages shown
 * as notifications through NotificationService started as the messaging service.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    /**
     * These are getters, so each access reads the current application and builds a new
     * ApplicationDataUtils. This still works after stopApp restarts the app partway through a
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val data get() = ApplicationDataUtils(app)
    private val server get() = TestBackend.server

    @After
    fun tearDown() = stopApp()

    /**
     * The pairs are spread into a Bundle as string extras; startCommand passes flags 0 and start
     * id 1.
     */
    private fun deliver(action: String, vararg extras: Pair<String, String>) {
        Robolectric.buildService(NotificationService::class.java, Intent(action).putExtras(bundleOf(*extras)))
            .create().startCommand(0, 1)
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Answers null when the notification has no text extra.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun theTokenIsRegisteredAtStartWhenLoggedInAndAfterLogin() {
        // The list passed is empty.
        startLoggedIn(emptyList())
        val email = data.getEmail()!!
        // Registration happens asynchronously after start, so the test waits until the backend has
        // an entry for this email.
        idleUntil { server.pushRegistrations(email).isNotEmpty() }
        val registration = server.pushRegistrations(email).single()
        // The registration must carry the current Firebase token and the phone's ANDROID_ID as its
        // mobileId.
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result.token, registration.token)
        assertEquals(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID), registration.mobileId)
        stopApp()

        var other = ""
        // The block records the logged-in email and clears the stored data. The app is then
        // expected to show the startup screen, and the test signs in again through the UI.
        val main = startLoggedIn(emptyList()) { other = data.getEmail()!!; data.clearData() }
        main.waitForScreen<StartupFragment>().requireView().findViewById<Button>(R.id.btn_go_login).performClick()
        val login = main.waitForScreen<LoginFragment>().requireView()
        login.findViewById<EditText>(R.id.et_email).setText(other)
        login.findViewById<EditText>(R.id.et_password).setText("secret12")
        login.findViewById<Button>(R.id.login_btn_go_next).performClick()
        main.waitForScreen<MapDeviceMakerFragment>()
        // Signing in through the login screen must register the token for that account too.
        idleUntil { server.pushRegistrations(other).isNotEmpty() }
    }

    /** The user logged in earlier; the app's process has ended, so Koin is not started. */
    private fun loggedInAppClosed(): String {
        // Leaves a registered account behind and stops the app, so the next delivery starts the
        // service alone; answers that account's email.
        startLoggedIn(emptyList())
        val email = data.getEmail()!!
        idleUntil { server.pushRegistrations(email).isNotEmpty() }
        stopApp()
        return email
    }

    @Test
    fun aMessageIsShownAsANotificationThatOpensTheApp() {
        loggedInAppClosed()
        // KEY_BODY sets the notification part of the message, and its body is expected as the
        // notification text, unchanged.
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, RemoteMessage.KEY_BODY to "Keys left Home")
        val shown = notifications().single()
        assertEquals("Keys left Home", shown.text())
        // The notification must use the helper's channel and the launcher icon, and tapping it
        // must open MainActivity as an activity intent.
        assertEquals(NotificationHelper.CHANNEL_ID, shown.channelId)
        assertEquals(R.mipmap.ic_launcher, shown.smallIcon.resId)
        val tap = shadowOf(shown.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
    }

    @Test
    fun aDataMessageShowsItsAlertAndAnEmptyOrMissingOneNothing() {
        // Unlike the other message tests, the app is still running here.
        startLoggedIn(emptyList())
        // A data message is shown only through its "alert" value: an empty alert and a message
        // with no alert must both post nothing.
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "alert" to "")
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "type" to "battery")
        assertTrue(notifications().isEmpty())
        // With a non-empty alert, the alert text becomes the notification text; the extra "type"
        // value does not block it.
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "alert" to "Wallet battery low", "type" to "battery")
        assertEquals("Wallet battery low", notifications().single().text())
    }

    @Test
    fun aNewTokenIsRegisteredWhenItStartsTheClosedApp() {
        val email = loggedInAppClosed()
        // Changing ANDROID_ID before delivery shows that the id is read when the new token
        // arrives, not kept from the earlier registration.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "other-phone")
        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, FirebaseMessagingService.EXTRA_TOKEN to "fresh-token")
        // single with a predicate also fails if the fresh token was registered more than once.
        assertEquals("other-phone", server.pushRegistrations(email).single { it.token == "fresh-token" }.mobileId)
    }

    @Test
    fun loggedOutNoNotificationIsShownAndNoTokenSent() {
        val main = startLoggedIn(emptyList())
        val email = data.getEmail()!!
        idleUntil { server.pushRegistrations(email).isNotEmpty() }
        // The same access token is stored again with expire 0, which counts as logged out.
        val token = data.getBearerToken().removePrefix("Bearer ")
        data.setAuthorizationValue(AuthenticationResponse(accessToken = token, expire = 0))

        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, FirebaseMessagingService.EXTRA_TOKEN to "fresh-token")
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, RemoteMessage.KEY_BODY to "Keys left Home")
        // Idling the main looper lets any work the service posted run before the assertions, so no
        // token upload or notification can still be pending when their absence is checked.
        shadowOf(main.mainLooper).idle()
        assertTrue(server.pushRegistrations(email).none { it.token == "fresh-token" })
        assertTrue(notifications().isEmpty())
    }
}
