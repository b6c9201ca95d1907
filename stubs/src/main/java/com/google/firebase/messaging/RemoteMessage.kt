// Stand-in for Firebase's RemoteMessage: a push message read from a Bundle. Keys: "from" = sender;
// "gcm.n.title" / "gcm.n.body" = notification part (present if either is set); every other string
// extra not starting with "google." or "gcm." = data payload. Tests build one with
// RemoteMessage(bundleOf(...)) or RemoteMessage.Builder.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    val from: String? get() = bundle.getString(KEY_FROM)

    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { it != KEY_FROM && !it.startsWith("google.") && !it.startsWith("gcm.") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()

    val notification: Notification?
        get() = if (bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY))
            Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY)) else null

    class Notification internal constructor(val title: String?, val body: String?)

    class Builder(private val from: String) {
        private val bundle = Bundle()
        fun addData(key: String, value: String?): Builder = apply { bundle.putString(key, value) }
        fun setData(data: Map<String, String>): Builder = apply { data.forEach { (k, v) -> bundle.putString(k, v) } }
        fun setNotification(title: String?, body: String?): Builder = apply {
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_BODY, body)
        }
        fun build(): RemoteMessage = RemoteMessage(Bundle(bundle).apply { putString(KEY_FROM, from) })
    }

    companion object {
        const val KEY_FROM = "from"
        const val KEY_TITLE = "gcm.n.title"
        const val KEY_BODY = "gcm.n.body"
    }
}
