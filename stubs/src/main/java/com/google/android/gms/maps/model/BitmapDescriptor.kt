// Stand-in for the Google Maps SDK's BitmapDescriptor and BitmapDescriptorFactory: an icon image
// for a marker, here simply holding the Bitmap it was made from.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}
