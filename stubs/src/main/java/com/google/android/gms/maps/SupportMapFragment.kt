// Stand-in for the Google Maps SDK's SupportMapFragment: a Fragment whose view is a plain View
// hosting one GoogleMap (taps click markers, drags pan the camera). getMapAsync delivers the map
// on the main thread once the fragment's view exists.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {

    private var map: GoogleMap? = null
    private val pending = mutableListOf<OnMapReadyCallback>()
    private val handler = Handler(Looper.getMainLooper())
    private val deliver = Runnable { deliverPending() }

    /**
     * The view is a plain View with no drawing code, so the map shows nothing on screen, unlike
     * the real fragment, which renders map tiles.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapSurfaceView(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val googleMap = map ?: GoogleMap(view.resources.displayMetrics.density).also { map = it }
        googleMap.hostView = view
        (view as? MapSurfaceView)?.map = googleMap
        schedule()
    }

    override fun onDestroyView() {
        handler.removeCallbacks(deliver)
        map?.hostView = null
        super.onDestroyView()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        pending.add(callback)
        if (view != null) schedule()
    }

    private fun schedule() {
        if (pending.isEmpty()) return
        handler.removeCallbacks(deliver)
        handler.post(deliver)
    }

    private fun deliverPending() {
        val googleMap = map ?: return
        if (view == null) return // kept until the next view is created
        val callbacks = pending.toList()
        pending.clear()
        callbacks.forEach { it.onMapReady(googleMap) }
    }

    /** The map's on-screen surface: turns touches into marker taps and camera pans. */
    class MapSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        View(context, attrs) {

        internal var map: GoogleMap? = null
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        private var dragging = false

        /**
         * Only one finger is tracked: a move past the touch slop pans through panBy, and a release
         * without such a move taps a marker; unlike the real map, pinch and double-tap zoom do
         * nothing here.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val googleMap = map ?: return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x; downY = event.y; lastX = event.x; lastY = event.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging && (Math.abs(event.x - downX) > touchSlop || Math.abs(event.y - downY) > touchSlop)) {
                        dragging = true
                    }
                    if (dragging) {
                        googleMap.panBy(event.x - lastX, event.y - lastY)
                        lastX = event.x; lastY = event.y
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging) {
                        googleMap.tapAt(event.x, event.y, width, height)
                        performClick()
                    }
                    dragging = false
                }
                MotionEvent.ACTION_CANCEL -> dragging = false
            }
            return true
        }

        override fun performClick(): Boolean = super.performClick()
    }
}
