// Stand-in for Firebase's FirebaseInstanceId (and InstanceIdResult): the instance token is
// generated locally (random UUID) and kept in the app's SharedPreferences, so it is stable across
// restarts; it is delivered through a real Play services Task.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor(private val app: FirebaseApp) {

    val instanceId: Task<InstanceIdResult>
        get() {
            val token = storedOrNewToken()
            return Tasks.forResult(object : InstanceIdResult {
                override val token: String = token
            })
        }

    private fun storedOrNewToken(): String = synchronized(this) {
        val prefs = app.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_TOKEN, it).apply()
        }
    }

    companion object {
        private const val PREFS = "stand_in_firebase_instance_id"
        private const val KEY_TOKEN = "token"
        private var instance: FirebaseInstanceId? = null

        /** Needs the default FirebaseApp (FirebaseApp.initializeApp) to exist. */
        @JvmStatic
        fun getInstance(): FirebaseInstanceId = synchronized(this) {
            val app = FirebaseApp.getInstance()
            instance?.takeIf { it.app === app } ?: FirebaseInstanceId(app).also { instance = it }
        }
    }
}
