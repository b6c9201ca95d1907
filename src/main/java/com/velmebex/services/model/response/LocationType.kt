/*
 * Names the kinds a Location entry's locationType can take.
 */
package com.velmebex.services.model.response

enum class LocationType {
    START,
    STANDING,
    PAUSE,
    MOVING,
    END
}
