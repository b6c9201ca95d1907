/*
 * Picasso target that drives one ImageView through a load. It shows the placeholder while loading
 * and the error drawable on failure. After a load it shows the bitmap returned by
 * getCircularBitmap.
 */
package com.velmebex.utils.utilities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class PicassoCircleImage(imageView: ImageView) : Target {
    var mImageView: ImageView

    init {
        mImageView = imageView
    }

    /**
     * Equality and hash follow the wrapped ImageView, so two targets for the same view compare
     * equal.
     */
    override fun hashCode(): Int {
        return mImageView.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is PicassoCircleImage) {
            val otherImageView = other.mImageView
            return mImageView == otherImageView
        } else {
            return false
        }
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
        mImageView.setImageBitmap(getCircularBitmap(bitmap))
    }


    override fun onBitmapFailed(errorDrawable: Drawable?) {
        mImageView.setImageDrawable(errorDrawable)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        mImageView.setImageDrawable(placeHolderDrawable)
    }
}
