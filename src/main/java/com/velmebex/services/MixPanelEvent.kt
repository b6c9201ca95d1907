/*
 * Names of the analytics events that MixPanelService tracks.
 */
package com.velmebex.services

enum class MixPanelEvent {
    SIGN_UP, NEW_DEVICE_REGISTERED
}
