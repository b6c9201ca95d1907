/*
 * Checks that LoadImageCoroutine, run with an ImageRepository and a url, emits exactly one Result
 * into a LiveDataScope. A fetched image is returned, stored in the repository's cache and served
 * from there on the next load. A null url or a missing image gives a failure and leaves the cache
 * empty. Each load runs the coroutine with runBlocking against a scope that only records what it
 * emits.
 */
package app.image.remote

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadImageCoroutineTest {

    private class Remote(val image: Bitmap?) : ImageRemote {
        val fetched = mutableListOf<String>()
        /**
         * Returns the fixed image, which may be null, and records every url asked for, so tests
         * can count remote fetches.
         */
        override fun fetch(url: String): Bitmap? = image.also { fetched += url }
    }

    private class Scope : LiveDataScope<Result<Bitmap>> {
        val emitted = mutableListOf<Result<Bitmap>>()
        override suspend fun emit(value: Result<Bitmap>) { emitted += value }
        /**
         * Any call to emitSource fails the test, so only values passed to emit are accepted.
         */
        override suspend fun emitSource(source: LiveData<Result<Bitmap>>): DisposableHandle = throw UnsupportedOperationException()
        override val latestValue: Result<Bitmap>? get() = emitted.lastOrNull()
    }

    private val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

    /**
     * single() fails unless the run emitted exactly one value, e.g. a second emit after a cache
     * hit would break it.
     */
    private fun load(repository: ImageRepository, url: String?) =
        Scope().also { runBlocking { LoadImageCoroutine(repository, url)(it) } }.emitted.single()

    @Test
    fun fetchedImageIsSavedThenServedFromTheCache() {
        val remote = Remote(image)
        val repository = ImageRepository(remote = remote)
        assertSame(image, load(repository, "http://localhost/a.png").getOrThrow())
        assertSame(image, repository.cache.load("http://localhost/a.png"))
        assertSame(image, load(repository, "http://localhost/a.png").getOrThrow())
        // Two loads but one recorded fetch shows that the second answer came from the cache.
        assertEquals(listOf("http://localhost/a.png"), remote.fetched)
    }

    @Test
    fun missingUrlOrImageIsAFailure() {
        val remote = Remote(null)
        assertTrue(load(ImageRepository(remote = remote), null).isFailure)
        // A null url must fail before the remote is asked at all.
        assertTrue(remote.fetched.isEmpty())
        val repository = ImageRepository(remote = remote)
        assertTrue(load(repository, "http://localhost/none.png").isFailure)
        assertEquals(null, repository.cache.load("http://localhost/none.png"))
    }
}
