/*
 * Turns network images, camera frames and views into bitmaps, and loads URLs into image views or
 * map markers through Picasso. getCircularBitmap crops an image to a centered circle.
 * createBitmapFromLayout puts that circle into a marker view and renders the view into a bitmap of
 * a fixed measured size.
 */
package com.velmebex.utils.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.camera.core.ImageProxy
import com.velmebex.R
import com.google.android.gms.maps.model.Marker
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.net.URL

/**
 * Opens the URL and decodes the stream synchronously; being blocking network I/O, it must not run
 * on the main thread, and use closes the stream even if decoding throws.
 */
fun bitmapFromUrl(url: String): Bitmap {
    val uri = URL(url)

    return uri.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
}

fun bitmapScaleFromUrl(url: String, width: Int, height: Int): Bitmap {
    // filter is false, so scaling uses nearest-neighbour sampling rather than smoothing.
    return Bitmap.createScaledBitmap(bitmapFromUrl(url), width, height, false)
}

fun imageProxyToBitmap(image: ImageProxy): Bitmap {
    // Plane 0 is read as luma and plane 2 as the chroma data; the two buffers are copied back to
    // back into one array that is treated as NV21.
    val yBuffer = image.planes[0].buffer
    val vuBuffer = image.planes[2].buffer

    val ySize = yBuffer.remaining()
    val vuSize = vuBuffer.remaining()

    val nv21 = ByteArray(ySize + vuSize)

    // Luma bytes fill the start of the array, and the plane-2 bytes follow at offset ySize.
    yBuffer[nv21, 0, ySize]
    vuBuffer[nv21, ySize, vuSize]

    val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
    val out = ByteArrayOutputStream()
    // The whole frame is compressed to JPEG at quality 50 and then decoded back into a Bitmap.
    yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, out)
    val imageBytes = out.toByteArray()

    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
}

fun setUrlImageView(context: Context, url: String, imageView: ImageView, placeholder: Drawable, error: Drawable) {
    Picasso.with(context)
        .load(url)
        .placeholder(placeholder)
        .error(error)
        .into(imageView);
}

/**
 * Same load as setUrlImageView, but the result goes to a PicassoCircleImage wrapping the view
 * instead of the view itself.
 */
fun setDeviceImageView(context: Context, url: String, imageView: ImageView, placeholder: Drawable, error: Drawable) {
    Picasso.with(context)
        .load(url)
        .placeholder(placeholder)
        .error(error)
        .into(PicassoCircleImage(imageView))
}

fun setCircleImageView(imageBitmap: Bitmap, imageView: ImageView) {
    imageView.setImageBitmap(getCircularBitmap(imageBitmap))
}

fun setIconMaker(
    context: Context,
    url: String,
    marker: Marker,
    placeholder: Drawable,
    error: Drawable,
    customMaker: View
) {
    // The loaded image is delivered to a PicassoMarker built from the marker and the custom view.
    Picasso.with(context).load(url).placeholder(placeholder).error(error).into(PicassoMarker(marker, customMaker))
}

fun createBitmapFromLayout(bitmap: Bitmap?, customMaker: View): Bitmap {
    // The view must contain an ImageView with id image_device_view; a null bitmap makes
    // getCircularBitmap return null, which clears that image.
    customMaker.findViewById<ImageView>(R.id.image_device_view).setImageBitmap(getCircularBitmap(bitmap))

    // Forces an exact 190 by 200 pixel size, so the returned bitmap always has that size
    // regardless of layout params.
    customMaker.measure(
        View.MeasureSpec.makeMeasureSpec(190, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
    )

    customMaker.layout(0, 0, customMaker.measuredWidth, customMaker.measuredHeight)

    val returnedBitmap =
        Bitmap.createBitmap(customMaker.measuredWidth, customMaker.measuredHeight, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(returnedBitmap)
    // Offsetting by the view's scroll keeps scrolled content aligned with the bitmap's origin.
    canvas.translate(-customMaker.scrollX.toFloat(), -customMaker.scrollY.toFloat())
    customMaker.draw(canvas)

    return returnedBitmap
}

fun getCircularBitmap(srcBitmap: Bitmap?): Bitmap? {
    if (srcBitmap == null) {
        return null;
    }

    // Uses the shorter side, so a 200 by 100 bitmap yields a 100 by 100 output.
    val size = srcBitmap.width.coerceAtMost(srcBitmap.height);
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

    val canvas = Canvas(output);

    val paint = Paint()
    val rect = Rect(0, 0, size, size)

    paint.isAntiAlias = true
    // The oval is drawn first as a mask; with SRC_IN the bitmap is kept only where the oval is
    // opaque, and the corners stay transparent.
    canvas.drawOval(RectF(rect), paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    // The offsets center the source: for 200 by 100, left is (100 - 200) / 2 = -50 and top is 0,
    // so the middle 100 pixels of width remain.
    canvas.drawBitmap(
        srcBitmap,
        ((size - srcBitmap.width) / 2).toFloat(),
        ((size - srcBitmap.height) / 2).toFloat(),
        paint
    )

    return output;
}
