/*
 * Lists SafeZoneResponse entries in a RecyclerView, and each row shows the zone name and a Google
 * static map centred on the zone's coordinates. User actions go to an optional SafeZoneViewModel,
 * which receives the zone in optionSelected and the operation in safeZoneOperation. Tapping the
 * options icon posts MENU_OPTIONS straight away. Tapping the row stores its position and rebinds
 * all rows, and during that rebind the matching row posts EDIT and clears the mark. With no view
 * model, taps post nothing.
 */
package com.velmebex.activities.utils.adapters

import android.content.ContentValues.TAG
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.SafeZoneViewModel
import com.velmebex.activities.utils.viewModel.type.SafeZoneOperation
import com.velmebex.services.model.response.SafeZoneResponse
import com.velmebex.utils.data.StringUtils
import com.velmebex.utils.utilities.setUrlImageView

class SafeZoneAdapter(
    private val safeZoneList: List<SafeZoneResponse>,
    private val viewModel: SafeZoneViewModel?
) : RecyclerView.Adapter<SafeZoneAdapter.ViewHolder>() {
    /**
     * generateUrl puts "lat,lng" between this prefix and the fixed options: zoom 16, a 620x250
     * roadmap, PNG format.
     */
    companion object {
        private const val URL_GOOGLE_MAPS = "https://maps.googleapis.com/maps/api/staticmap?center="
        private const val OPTION_GOOGLE_MAPS =
            "&zoom=16&scale=false" +
            "&size=620x250" +
            "&maptype=roadmap" +
            "&format=png&visual_refresh=false" +
            "&key=YOUR_GOOGLE_MAPS_API_KEY"
    }

    /**
     * Position of a tapped row still waiting for its EDIT post, or -1 when none is waiting; bind
     * reads it and clears it.
     */
    private var checkedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_safe_location, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.setOnClickListener { notifyChange(position) }
        // position is passed so bind can compare it with checkedPosition.
        holder.bind(safeZoneList[position], position, this)
    }

    override fun getItemCount(): Int {
        return safeZoneList.size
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
        // This full rebind is what makes the tapped row's bind post EDIT.
        notifyDataSetChanged()
    }

    /**
     * Set Vinculated ViewModel and value
     *
     * @param safeZone
     * @param safeZoneOperation [SafeZoneOperation]
     */
    internal fun setMethodCheesed(safeZone: SafeZoneResponse, safeZoneOperation: SafeZoneOperation) {
        // Callers check isViewModelNotNull first because the !! throws when the adapter was built
        // without a view model. The zone is posted before the operation.
        viewModel!!.optionSelected.postValue(safeZone)
        viewModel.safeZoneOperation.postValue(safeZoneOperation)
    }

    /**
     * Verify is viewModel exists
     *
     * @return boolean
     */
    private fun isViewModelNotNull(): Boolean {
        return viewModel != null
    }

    /**
     * [ViewHolder] class
     *
     * @param view
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageViewMap: ImageView = itemView.findViewById(R.id.iv_safe_zone_location)
        private val zoneName: TextView = itemView.findViewById(R.id.tv_safe_zone_name)
        private val options: ImageView = itemView.findViewById(R.id.iv_go_to_zone_options)

        /**
         * Bind view item with data value.
         *
         * @param safeZone [SafeZoneResponse] data model
         * @param position
         * @param adapter
         */
        fun bind(safeZone: SafeZoneResponse, position: Int, adapter: SafeZoneAdapter) {
            with(safeZone) {
                zoneName.text = name
                // The world drawable is passed for both drawable arguments of setUrlImageView.
                setUrlImageView(
                    itemView.context, generateUrl(latitude, longitude),
                    imageViewMap,
                    itemView.resources.getDrawable(R.drawable.ic_world),
                    itemView.resources.getDrawable(R.drawable.ic_world)
                )
            }

            options.setOnClickListener {
                // Posts MENU_OPTIONS for this zone without going through checkedPosition.
                if (adapter.isViewModelNotNull()) adapter.setMethodCheesed(safeZone, SafeZoneOperation.MENU_OPTIONS)
            }

            // checkedPosition is reset after posting, so a later rebind of that row doesn't post
            // EDIT again.
            if (position == adapter.checkedPosition && adapter.isViewModelNotNull()) {
                adapter.checkedPosition = -1
                adapter.setMethodCheesed(safeZone, SafeZoneOperation.EDIT)
            }
        }

        /**
         * Generate map URL with latitude and longitude
         *
         * @param latitude Double latitude
         * @param longitude Double longitude
         * @return String URL
         */
        private fun generateUrl(latitude: Double, longitude: Double): String {
            // Joins the three parts with an empty separator, so latitude 19.43 and longitude
            // -99.13 give the prefix, then "19.43,-99.13", then the options.
            return StringUtils.concat(
                listOf(URL_GOOGLE_MAPS, "$latitude,$longitude", OPTION_GOOGLE_MAPS),
                ""
            )
        }
    }
}
