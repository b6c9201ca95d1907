package com.velmebex

import com.velmebex.backend.BackendServer
import com.velmebex.utils.config.KoinApplicationGlobalContext
import com.velmebex.utils.config.NetworkConnectionManager
import org.junit.Assert.assertTrue
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowLooper

/**
 * The backend replacement, started once for the test run, with the app's API setting pointed at it.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer(port = 0).also { server ->
            val port = server.start()
            System.setProperty(NetworkConnectionManager.API_URL_PROPERTY, "http://localhost:$port/")
        }
    }
}

/**
 * Stops the Koin application MainActivity started, so the next test starts its own.
 */
fun stopApp() {
    KoinApplicationGlobalContext.stop()
    stopKoin()
}

/**
 * Runs the main looper until [condition] holds; the app's view models answer from background
 * coroutines and post to the main thread.
 */
fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        assertTrue("condition not met in $timeoutMillis ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
