// Stand-in for the Google Maps SDK's UiSettings: the on-map controls and gesture switches.
// Scroll gestures gate the panning that the stand-in map view implements.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isZoomControlsEnabled: Boolean = true
    var isCompassEnabled: Boolean = true
    var isTiltGesturesEnabled: Boolean = true
    var isScrollGesturesEnabled: Boolean = true
}
