package app.image.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Local store of images already loaded, keyed by URL.
 */
interface ImageCache {
    fun load(url: String): Bitmap?
    fun save(url: String, bitmap: Bitmap)
}

/**
 * Source of images not cached yet; null when the image cannot be retrieved.
 */
interface ImageRemote {
    fun fetch(url: String): Bitmap?
}

/**
 * The cache and remote sources LoadImageCoroutine reads from. Both can be replaced, for example
 * by a fake remote in tests.
 */
class ImageRepository(
    val cache: ImageCache = MemoryImageCache(),
    val remote: ImageRemote = HttpImageRemote()
)

/**
 * In-memory cache limited by the bitmaps' size in kilobytes, by default an eighth of the memory
 * the VM may use. The least recently used images are dropped first.
 */
class MemoryImageCache(
    maxSizeKb: Int = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
) : ImageCache {

    private val memory = object : LruCache<String, Bitmap>(maxSizeKb) {
        override fun sizeOf(key: String, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
    }

    override fun load(url: String): Bitmap? = memory.get(url)

    override fun save(url: String, bitmap: Bitmap) {
        memory.put(url, bitmap)
    }
}

/**
 * Downloads and decodes the image with HttpURLConnection. This blocks, so it must run off the main
 * thread. Any status other than 200, a network error or undecodable data gives null.
 */
class HttpImageRemote(
    private val timeoutMillis: Int = 15_000
) : ImageRemote {

    override fun fetch(url: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.doInput = true
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            }
        } catch (e: IOException) {
            null
        } catch (e: ClassCastException) {
            // Not an http(s) URL
            null
        } finally {
            connection?.disconnect()
        }
    }
}
