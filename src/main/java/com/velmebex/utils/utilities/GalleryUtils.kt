package com.velmebex.utils.utilities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

private const val IMAGE_MAX_SIDE = 1024
private const val IMAGE_QUALITY = 90
private const val IMAGE_PREFIX = "device_image_"
private const val IMAGE_EXTENSION = ".jpg"

/**
 * Intent that lets the user pick one image from the gallery; the result carries its Uri in data.
 */
fun pickFromGallery(): Intent {
    return Intent(Intent.ACTION_PICK).apply {
        setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
    }
}

/**
 * Decodes the image behind the Uri (content or file).
 *
 * @throws IOException when the Uri cannot be opened or holds no image
 */
fun getBitMapFromUri(context: Context, uri: Uri): Bitmap {
    val input = context.contentResolver.openInputStream(uri)
        ?: throw FileNotFoundException("Cannot open $uri")
    return input.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("No image in $uri")
}

/**
 * Writes the bitmap as a JPEG in the app's cache folder and returns its file Uri, so a camera
 * picture can follow the same path as a gallery one.
 */
fun getImageUri(context: Context, bitmap: Bitmap): Uri {
    return Uri.fromFile(writeJpeg(context, bitmap))
}

/**
 * Copies the image behind the Uri into a JPEG file in the cache folder, ready for upload. Images
 * larger than 1024 px on their longer side are scaled down. Null when the Uri holds no readable
 * image.
 */
fun getImageFromUri(context: Context, uri: Uri): File? {
    return try {
        writeJpeg(context, scaleDown(getBitMapFromUri(context, uri)))
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }
}

private fun scaleDown(bitmap: Bitmap): Bitmap {
    val longerSide = maxOf(bitmap.width, bitmap.height)
    if (longerSide <= IMAGE_MAX_SIDE) return bitmap

    val ratio = IMAGE_MAX_SIDE.toFloat() / longerSide
    val width = (bitmap.width * ratio).toInt().coerceAtLeast(1)
    val height = (bitmap.height * ratio).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
}

private fun writeJpeg(context: Context, bitmap: Bitmap): File {
    val file = File.createTempFile(IMAGE_PREFIX, IMAGE_EXTENSION, context.cacheDir)
    FileOutputStream(file).use { output ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, output)
    }
    return file
}
