/*
 * Shows a list of Location entries as a route timeline in a RecyclerView, with one row per
 * location. Each row layout holds three alternative sections: start, end and intermediate point.
 * ViewHolder.bind chooses one by the location's type, fills it with the icon, time range, coloured
 * description and distance, and hides the other two. Tapping a row stores its position in
 * checkedPosition and rebinds every row through notifyDataSetChanged. Exceptions during binding
 * are reported to Sentry rather than thrown, so one bad row does not stop the list from binding.
 */
package com.velmebex.activities.utils.adapters

import android.content.ContentValues.TAG
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.services.model.response.Location
import com.velmebex.services.model.response.LocationType
import com.velmebex.utils.data.DateUtils
import com.velmebex.utils.utilities.bitmapFromUrl
import io.sentry.Sentry

class LocationHistoryPointAdapter(
    private val locations: List<Location>
) : RecyclerView.Adapter<LocationHistoryPointAdapter.ViewHolder>() {
    /**
     * Position of the last tapped row, or -1 until a row is tapped; written only by notifyChange.
     */
    private var checkedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_location, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A new listener is set on every bind, which replaces the one left from the holder's
        // previous position when the holder is reused.
        holder.itemView.setOnClickListener { notifyChange(position) }
        // itemCount is passed so bind can spot a one-entry list and draw it as a lone start point.
        holder.bind(locations[position], itemCount)
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    /**
     * Notify adapter change and
     * set item position if it's checked or not.
     *
     * @param position
     */
    private fun notifyChange(position: Int) {
        Log.d(TAG, "setOnClickListener ITEM:$position")
        checkedPosition = position
        // Rebinds every visible row, not only the tapped one.
        notifyDataSetChanged()
    }

    /**
     * [ViewHolder] class
     *
     * @param view
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val startLocationSection: ConstraintLayout =
            itemView.findViewById(R.id.l_start_location)
        private val startLocationImageView: ImageView =
            itemView.findViewById(R.id.iv_start_position_icon)
        private val startDescription: TextView = itemView.findViewById(R.id.tv_start_description_detail)
        private val startDateDetail: TextView = itemView.findViewById(R.id.tv_start_date_detail)
        /**
         * Connector inside the start section; it is hidden only when the list has exactly one
         * entry.
         */
        private val line: View = itemView.findViewById(R.id.v_start_line_position)
        private val endLocationSection: ConstraintLayout = itemView.findViewById(R.id.l_end_location)
        private val endLocationImageView: ImageView =
            itemView.findViewById(R.id.iv_end_position_icon)
        private val endDescription: TextView = itemView.findViewById(R.id.tv_end_description_detail)
        private val endDateDetail: TextView = itemView.findViewById(R.id.tv_end_date_detail)
        private val endDistanceDetail: TextView = itemView.findViewById(R.id.tv_end_distance_detail)
        /**
         * Views of the intermediate section, used for every LocationType other than START and END.
         */
        private val locationSection: ConstraintLayout =
            itemView.findViewById(R.id.l_normal_location)
        private val locationImageView: ImageView = itemView.findViewById(R.id.iv_position_icon)
        private val locationDescription: TextView =
            itemView.findViewById(R.id.tv_description_detail)
        private val locationDistanceDetail: TextView =
            itemView.findViewById(R.id.tv_distance_detail)
        private val locationDateDetail: TextView = itemView.findViewById(R.id.tv_date_detail)

        /**
         * Bind view item with data value.
         *
         * @param location
         * @param locationSize
         */
        fun bind(location: Location, locationSize: Int) {
            // Failures from icon loading, date formatting or colour parsing go to Sentry, and the
            // row keeps whatever was set before the failure.
            try {
                // getImageIcon returns a Bitmap directly, so any loading it does finishes before
                // the row is filled.
                val locationImage = getImageIcon(location)
                val descriptionColor = getColor(location)
                // The range reads as the start time followed by " to", then a line break, then a
                // space and the end time, so it always takes two lines.
                val timeDetail = DateUtils.timeFormat(location.startDate) + " to \n " +
                        DateUtils.timeFormat(location.endDate)

                // A single location is shown as a start point without the connecting line
                if (locationSize == 1) {
                    showStartSection(location, locationImage, timeDetail, descriptionColor, false)
                    return
                }

                when (location.locationType) {
                    LocationType.START -> {
                        showStartSection(location, locationImage, timeDetail, descriptionColor, true)
                    }
                    LocationType.END -> {
                        endLocationImageView.setImageBitmap(locationImage)
                        endDateDetail.text = timeDetail
                        endDescription.setTextColor(descriptionColor)
                        endDescription.text = location.specificDescription
                        // Only the end and intermediate sections show a distance; the start
                        // section has no distance view.
                        endDistanceDetail.text = location.distanceText

                        // Each branch hides the other two sections because holders are recycled
                        // and may still show the section of an earlier row.
                        locationSection.isGone = true
                        startLocationSection.isGone = true
                        endLocationSection.isVisible = true
                    }
                    else -> {
                        locationImageView.setImageBitmap(locationImage)
                        locationDateDetail.text = timeDetail
                        locationDescription.setTextColor(descriptionColor)
                        locationDescription.text = location.specificDescription
                        locationDistanceDetail.text = location.distanceText

                        startLocationSection.isGone = true
                        endLocationSection.isGone = true
                        locationSection.isVisible = true
                    }
                }
            } catch (ex: Exception) {
                Sentry.captureException(ex)
            }
        }

        /**
         * Fills and shows the start section; visibleLine is false only for a one-entry list.
         */
        private fun showStartSection(
            location: Location,
            locationImage: Bitmap,
            dateDetail: String,
            descriptionColor: Int,
            visibleLine: Boolean
        ) {
            startLocationImageView.setImageBitmap(locationImage)
            startDateDetail.text = dateDetail
            startDescription.setTextColor(descriptionColor)
            startDescription.text = location.specificDescription
            line.isVisible = visibleLine

            locationSection.isGone = true
            endLocationSection.isGone = true
            startLocationSection.isVisible = true
        }

        /**
         * location.color is a hex string without the leading '#', so "FF0000" is parsed as
         * "#FF0000". Null or empty falls back to R.color.black_alpha. Color.parseColor throws on
         * text it cannot parse, and bind's catch reports that.
         */
        private fun getColor(location: Location): Int {
            return if(location.color.isNullOrEmpty())
                itemView.resources.getColor(R.color.black_alpha)
            else
                Color.parseColor("#${location.color}")
        }

        /**
         * [Location] get image icon.
         *
         * @param location [Location] data
         * @return [Bitmap] image
         */
        private fun getImageIcon(location: Location): Bitmap {
            // On any failure, the URL and the error message are sent to Sentry and the bundled
            // map_trip_event_start mipmap is used instead. Every location type therefore falls
            // back to that same icon.
            return try {
                bitmapFromUrl(location.url)
            } catch (ex: Exception) {
                Sentry.captureMessage("Error getting imagen content - URL: ${location.url} - ERROR: ${ex.message}")

                BitmapFactory.decodeResource(
                    itemView.resources,
                    R.mipmap.map_trip_event_start
                )
            }
        }
    }
}
