/*
 * Picasso target that redraws a map marker's icon from a custom view as an image loads. While
 * loading it renders the view with the unreachable drawable and on failure with the no-image
 * drawable. On success it renders the downloaded bitmap. Each case passes through
 * createBitmapFromLayout and then setIcon.
 */
package com.velmebex.utils.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import com.velmebex.R
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class PicassoMarker(marker: Marker, customView: View) : Target {
    var mMarker: Marker
    var mCustomView: View

    init {
        mMarker = marker
        mCustomView = customView
    }

    /**
     * Identity follows the marker, so two targets for the same marker compare equal.
     */
    override fun hashCode(): Int {
        return mMarker.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is PicassoMarker) {
            val marker = other.mMarker
            return mMarker == marker
        } else {
            return false
        }
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
        // An exception while building or setting the icon is logged, and the marker keeps its
        // current icon.
        try {
            if (mMarker != null) {
                mMarker.setIcon(
                    BitmapDescriptorFactory.fromBitmap(
                        createBitmapFromLayout(
                            bitmap,
                            mCustomView
                        )
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("onBitmapLoaded", "Bitmap Loaded failed! :(", e)
        }
    }


    /**
     * Unlike onBitmapLoaded, an exception here is not caught and propagates to the caller.
     */
    override fun onBitmapFailed(errorDrawable: Drawable?) {
        if (mMarker != null) {
            mMarker.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    createBitmapFromLayout(
                        BitmapFactory.decodeResource(
                            mCustomView.resources,
                            R.drawable.ic_device_without_image
                        ), mCustomView
                    )
                )
            )
        }
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        if (mMarker != null) {
            mMarker.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    createBitmapFromLayout(
                        BitmapFactory.decodeResource(
                            mCustomView.resources, R.drawable.ic_device_unreachable
                        ), mCustomView
                    )
                )
            )
        }
    }
}
