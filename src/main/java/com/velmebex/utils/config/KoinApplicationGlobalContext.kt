/*
 * Holds one process-wide KoinApplication. start stores it once, and get returns it or throws an
 * IllegalStateException named after KoinMessage. stop closes the application and clears the slot
 * so start can run again.
 */
package com.velmebex.utils.config

import org.koin.core.KoinApplication
import org.koin.core.error.KoinAppAlreadyStartedException

object KoinApplicationGlobalContext {
    var app: KoinApplication? = null

    /**
     * Return global KoinApplication
     */
    @JvmStatic
    fun get(): KoinApplication = app
        ?: throw IllegalStateException(KoinMessage.KOIN_NOT_STARTED.name)

    /**
     * Return global KoinApplication or null
     */
    @JvmStatic
    fun getOrNull(): KoinApplication? = app

    /**
     * Start global KoinApplication
     */
    @JvmStatic
    fun start(koinApplication: KoinApplication) {
        // A second start without a stop in between throws rather than replacing the running app.
        if (app != null) {
            throw KoinAppAlreadyStartedException(KoinMessage.KOIN_ALREADY_STARTED.name)
        }
        app = koinApplication
    }

    /**
     * Stop global KoinApplication
     */
    @JvmStatic
    fun stop() {
        return synchronized(this) {
            // With nothing started, the null-safe call skips close, and app simply stays null.
            app?.close()
            app = null
        }
    }

    /**
     * Error messages
     */
    enum class KoinMessage {
        KOIN_NOT_STARTED, KOIN_ALREADY_STARTED
    }
}
