/*
 * Handles Firebase Cloud Messaging callbacks for a logged-in user. New push tokens are registered
 * on the backend together with the device's ANDROID_ID, and incoming messages are shown as a
 * notification that opens MainActivity. Both callbacks first check the login state held by the
 * Koin-provided AuthorizationProvider and do nothing when no user is logged in.
 */
package com.velmebex.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.velmebex.activities.MainActivity
import com.velmebex.activities.utils.viewModel.AuthorizationProvider
import com.velmebex.utils.config.startAppKoin
import com.velmebex.utils.notification.NotificationHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.koin.core.KoinComponent
import org.koin.core.scope.Scope

class NotificationService : FirebaseMessagingService(), KoinComponent {
    /**
     * Lazy, because the system constructs the service before onCreate has started Koin; the scope
     * is first touched inside a callback, after onCreate.
     */
    private val rootScope: Scope by lazy { getKoin()._scopeRegistry.rootScope }
    private val authorizationProvider: AuthorizationProvider by lazy { rootScope.get<AuthorizationProvider>() }

    /**
     * A push can create this service in a process where MainActivity never ran: Koin is started
     * here then, and the ANDROID_ID read for the tokens that arrive.
     */
    override fun onCreate() {
        super.onCreate()
        startAppKoin(this)
        Companion.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // When no user is logged in, the new token is not registered anywhere by this class.
        if (authorizationProvider.applicationData().isUserLogged()) {
            // deviceId is the ANDROID_ID stored by onCreate or registerFirebaseToken.
            authorizationProvider.userOperation.registerFirebaseTokenOnServer(authorizationProvider.applicationData().getBearerToken(), token, Companion.deviceId)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        if (!authorizationProvider.applicationData().isUserLogged()) return

        Log.d(TAG, "From: " + remoteMessage.from)

        // Data-only messages carry their text under "alert"
        val data: String? = if (remoteMessage.notification != null) {
            remoteMessage.notification!!.body
        } else if (remoteMessage.data.isNotEmpty()) {
            remoteMessage.data["alert"]
        } else {
            ""
        }

        Log.d(TAG, "Message data payload: " + remoteMessage.data)
        // CLEAR_TOP removes activities above an existing MainActivity, and FLAG_ONE_SHOT lets the
        // pending intent fire only once.
        val intent = Intent(baseContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(baseContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        // An empty text, or a data message without an alert key, posts no notification.
        if (!data.isNullOrEmpty()) {
            val notificationHelper = NotificationHelper(baseContext)
            // API 26 and newer use getNotification, while older versions use
            // getNotificationOldAPI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                showNotification(notificationHelper, data, pendingIntent)
            } else {
                showNotificationOldVersions(notificationHelper, data, pendingIntent)
            }
        }
    }

    /**
     * Initializes Firebase, stores the ANDROID_ID and requests the current token asynchronously;
     * on success the token goes through onNewToken and its login check, while a failed request
     * does nothing.
     */
    fun registerFirebaseToken(context: Context) {
        FirebaseApp.initializeApp(context)
        Companion.deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId.addOnSuccessListener { instanceIdResult -> this.onNewToken(instanceIdResult.token) }
    }

    private fun showNotification(notificationHelper: NotificationHelper, data: String?, pendingIntent: PendingIntent) {
        val notificationBuilder = notificationHelper.getNotification(data, pendingIntent)
        // The fixed id 1 makes each new message replace the previous notification, and nothing is
        // posted when manager is null.
        notificationHelper.manager?.notify(1, notificationBuilder.build())
    }

    private fun showNotificationOldVersions(notificationHelper: NotificationHelper, data: String?, pendingIntent: PendingIntent) {
        val notificationBuilder = notificationHelper.getNotificationOldAPI(data, pendingIntent)
        notificationHelper.manager?.notify(1, notificationBuilder.build())
    }

    companion object {
        private const val TAG = "LugLocMessagingService"
        /**
         * Kept in the companion object so that every instance in the process reads the same value.
         */
        private var deviceId = ""
    }
}
