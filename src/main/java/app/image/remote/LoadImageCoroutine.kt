package app.image.remote

import android.graphics.Bitmap
import androidx.lifecycle.LiveDataScope

/**
 * LoadImageCoroutine is a suspend operation that loads an image. The steps are:
 *
 * - Check if image is already saved in the cache
 * - If not, fetch the remote image
 * - After fetch image from remote, save it in the cache
 *
 * @property repository repository provides the cache and remote interfaces to fetch and save the image
 * @property imageUrl imageUrl is the URL of the image to load. Required.
 */
internal class LoadImageCoroutine(

    val repository: ImageRepository,
    val imageUrl: String?

) {

    /**
     * Emits exactly one Result per call: a failure for a null URL or an empty fetch, otherwise a
     * success.
     */
    suspend operator fun invoke(scope: LiveDataScope<Result<Bitmap>>) {

        if (imageUrl == null) {
            scope.emit(Result.failure(IllegalArgumentException("Image URL not available")))
            return
        }

        // The cache is read first, so a hit never reaches the remote source.
        val fromLocal = repository.cache.load(imageUrl)

        if (fromLocal != null) {
            scope.emit(Result.success(fromLocal))
            return
        } else {
            val fromRemote = repository.remote.fetch(imageUrl)

            if (fromRemote != null) {
                // Saving before emitting lets the next call for this URL be served from the cache.
                repository.cache.save(imageUrl, fromRemote)
                scope.emit(Result.success(fromRemote))
            } else
                scope.emit(Result.failure(RuntimeException("Could not retrieve remote image")))
        }
    }
}
