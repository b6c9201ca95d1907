/*
 * Enumerates the three location states STANDING, MOVING and FLIGHTMODE.
 */
package com.velmebex.services.model.response.type

enum class LocationStatus { STANDING, MOVING, FLIGHTMODE }
