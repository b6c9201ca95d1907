/*
 * Enumerates the eight states a device can be reported in.
 */
package com.velmebex.services.model.response.type

enum class DeviceStatus { NORMAL, RF_OFF, NON_ACTIVATED, SEND, SENT, DISABLED, UNREACHABLE, BAG_OUT_OF_RANGE }
