/*
 * Shows a list of usage modes and highlights the row whose mode equals the selected device's usage
 * mode in the view model. A tap runs notifyChange, which records the tapped position in
 * checkedPosition, writes the tapped mode into the view model and rebinds every row. During that
 * rebind, only the tapped row's bind finds its position equal to checkedPosition; it resets the
 * field to -1 and calls setMethodCheesed, which sends the mode and posts the updating status.
 * checkedPosition is the one piece of state the adapter and its holders share, and it must be set
 * before the rebind for this handoff to work.
 */
package com.velmebex.activities.utils.adapters

import android.content.ContentValues.TAG
import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.setPadding
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.type.DeviceOperationStatus
import com.velmebex.services.model.response.UsageModeResponse
import com.velmebex.utils.utilities.setUrlImageView

class UsageModeAdapter(
    private val usageModeList: List<UsageModeResponse>,
    private val viewModel: DeviceViewModel?
) : RecyclerView.Adapter<UsageModeAdapter.ViewHolder>()  {

    /**
     * Row position of a tap that has not been sent yet, or -1 when none is pending; notifyChange
     * sets it and the tapped row's bind clears it.
     */
    private var checkedPosition = -1

    /**
     * A nested class, so it cannot reach the adapter by itself; bind takes the adapter as a
     * parameter to read checkedPosition and call its private methods.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val usageModeContent: ConstraintLayout =
            itemView.findViewById(R.id.item_usage_mode)
        private val usageModeImageView: ImageView = itemView.findViewById(R.id.iv_usage_mode)
        private val usageModeCheckImageView: ImageView = itemView.findViewById(R.id.iv_usage_mode_check)
        private val title: TextView = itemView.findViewById(R.id.tv_usage_mode_title)
        private val subtitle: TextView = itemView.findViewById(R.id.tv_usage_mode_subtitle)
        private val description: TextView = itemView.findViewById(R.id.tv_usage_mode_description)

        /**
         * usageModeSelected may be null, for instance when the view model is null, and then no row
         * gets the selected styling.
         */
        fun bind(usageMode: UsageModeResponse, usageModeSelected: String?, position: Int, adapter: UsageModeAdapter) {
            title.text = usageMode.title
            subtitle.text = usageMode.subtitle
            description.text = usageMode.description
            setUrlImageView(
                this.itemView.context,
                usageMode.url,
                usageModeImageView,
                this.itemView.resources.getDrawable(R.drawable.ic_device_location),
                this.itemView.resources.getDrawable(R.drawable.ic_device_location)
            )

            // For example, with a selected mode of "A", the row whose mode is "A" turns white with
            // its check icon shown, and every other row gets the dark styling.
            if (usageMode.usageMode == usageModeSelected) {
                ImageViewCompat.setImageTintList(usageModeImageView, ColorStateList.valueOf(itemView.resources.getColor(R.color.white)))
                ImageViewCompat.setImageTintList(usageModeCheckImageView, ColorStateList.valueOf(itemView.resources.getColor(R.color.white)))
                usageModeCheckImageView.visibility = View.VISIBLE
                title.setTextColor(itemView.resources.getColor(R.color.white))
                subtitle.setTextColor(itemView.resources.getColor(R.color.white))
                description.setTextColor(itemView.resources.getColor(R.color.white))
                usageModeContent.background = itemView.resources.getDrawable(R.drawable.dw_background_usage_mode_selected)
                // This overload sets the same padding on all four sides, and the value is in
                // pixels, so it gives 40 px on every screen density.
                usageModeContent.setPadding(40)
            } else {
                // A reused row drops the selected styling; the layout's own values come back.
                ImageViewCompat.setImageTintList(usageModeImageView, null)
                usageModeCheckImageView.visibility = View.GONE
                title.setTextColor(itemView.resources.getColor(R.color.text_dark))
                subtitle.setTextColor(itemView.resources.getColor(R.color.text_dark))
                description.setTextColor(itemView.resources.getColor(R.color.text_dark))
                usageModeContent.background = null
                // The resource value is read as whole pixels, so the unselected padding scales
                // with density while the selected 40 px does not.
                usageModeContent.setPadding(itemView.resources.getDimensionPixelSize(R.dimen.usage_mode_padding))
            }

            // The null check keeps the !! in setMethodCheesed from throwing. The tap is sent once:
            // later rebinds of the row don't send it again.
            if (position == adapter.checkedPosition && adapter.isViewModelNotNull()) {
                adapter.checkedPosition = -1
                adapter.setMethodCheesed(usageMode.usageMode)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_usage_mode, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is set again on each bind, so it always carries the position this holder is
        // currently showing.
        holder.itemView.setOnClickListener { notifyChange(position) }
        // The selected mode is read fresh from the view model on every bind, which is why
        // notifyChange writes the new mode before it rebinds.
        holder.bind(usageModeList[position], viewModel?.deviceSelectedDetail?.usageMode, position, this)
    }

    override fun getItemCount(): Int = usageModeList.size

    private fun notifyChange(position: Int) {
        // The log tag is the TAG constant imported from ContentValues.
        Log.d(TAG, "setOnClickListener ITEM:$position")
        checkedPosition = position
        // The tapped mode is stored first, then every row is rebound, so all rows compare against
        // the new mode and the tapped row's bind calls setMethodCheesed.
        viewModel?.deviceSelectedDetail?.usageMode = usageModeList[position].usageMode
        notifyDataSetChanged()
    }

    /**
     * Sends the mode, stores it on the selected device and then posts USAGE_MODE_UPDATING so
     * observers of the status can show progress; it is reached only from bind, after the null
     * check.
     */
    private fun setMethodCheesed(usageMode: String) {
        viewModel!!.sendUsageMode(usageMode)
        viewModel.deviceSelectedDetail.usageMode = usageMode
        viewModel.devicesOperationStatus.postValue(DeviceOperationStatus.USAGE_MODE_UPDATING)
    }

    private fun isViewModelNotNull() = viewModel != null
}
