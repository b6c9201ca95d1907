/*
 * Shows a list of BottomSheetItem rows, each either an add option for a device or a safe zone, or
 * a device's details. A tap stores the row index in checkedPosition and rebinds every row. When
 * the ViewHolder rebinds that row, it calls back into the adapter: the item is posted to the view
 * model's optionSelected, and device rows also go through catchDeviceData and
 * findDeviceBySerialNumber. checkedPosition is the only state the adapter and its holders share.
 * With a null view model, taps still rebind the rows, but nothing is posted.
 */
package com.velmebex.activities.utils.adapters

import android.content.ContentValues.TAG
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.model.BottomSheetItem
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.activities.utils.viewModel.type.BottomSheetType
import com.velmebex.utils.data.DeviceUtils
import com.velmebex.utils.utilities.setDeviceImageView

class BottomSheetAdapter(
    private val deviceList: List<BottomSheetItem>,
    private val viewModel : DeviceViewModel?
) : RecyclerView.Adapter<BottomSheetAdapter.ViewHolder>() {

    /**
     * -1 means no selection is pending. Only notifyChange sets a row index here, and bind puts it
     * back to -1 once it has acted on that row.
     */
    private var checkedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bottom_sheet_detail, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener captures the position passed to this bind. A click rebinds every row, so
        // each holder gets a fresh listener along with its new position.
        holder.itemView.setOnClickListener{
            notifyChange(position)
        }
        holder.bind(deviceList[position], position, this)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    /**
     * Rebinding all rows, not just one, is what lets bind see the new value. For example, tapping
     * row 2 sets checkedPosition to 2, the whole list is rebound, and only row 2 matches in bind.
     */
    private fun notifyChange(position: Int) {
        Log.d(TAG, "setOnClickListener ITEM:$position")
        checkedPosition = position
        notifyDataSetChanged()
    }

    /**
     * The item is posted first. Only DEVICE items then pass their device to catchDeviceData,
     * followed by findDeviceBySerialNumber. The non-null assertion depends on bind calling this
     * only after isViewModelNotNull returns true.
     */
    private fun setMethodCheesed(bottomSheetItem: BottomSheetItem){
        viewModel!!.optionSelected.postValue(bottomSheetItem)
        if (bottomSheetItem.type == BottomSheetType.DEVICE){
            viewModel.catchDeviceData(bottomSheetItem.device)
            viewModel.findDeviceBySerialNumber()
        }
    }

    /**
     * bind uses this check so that setMethodCheesed is never reached while the view model is null.
     */
    private fun isViewModelNotNull(): Boolean = viewModel != null

    /**
     * Each row layout has both an option section and a device section. Each bind helper shows one
     * section and hides the other, so a recycled view never keeps the other type's section
     * visible.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageViewOption: ImageView = itemView.findViewById(R.id.image_option)
        private val deviceDetail: LinearLayout = itemView.findViewById(R.id.l_device_detail)
        private val deviceName: TextView = itemView.findViewById(com.velmebex.R.id.tv_device_name)
        private val deviceLocation: TextView = itemView.findViewById(R.id.tv_device_location)
        private val deviceMessage: TextView = itemView.findViewById(R.id.tv_device_description)
        private val batteryImageView: ImageView = itemView.findViewById(R.id.image_battery)
        private val optionDetail: LinearLayout = itemView.findViewById(R.id.l_option)
        private val optionDescription: TextView = itemView.findViewById(R.id.tv_option_description)

        /**
         * Only the two add types use the option section. Every other type, DEVICE included, is
         * drawn from bottomSheetItem.device.
         */
        fun bind(bottomSheetItem: BottomSheetItem, position: Int, adapter: BottomSheetAdapter) {
            when (bottomSheetItem.type) {
                BottomSheetType.ADD_NEW_DEVICE,
                BottomSheetType.ADD_NEW_SAFE_ZONE -> {
                    setOptionItem(bottomSheetItem.type)
                }
                else -> {
                    setDeviceItem(bottomSheetItem.device)
                }
            }
            // Selection side effects run from bind, not from the click. They fire once, when the
            // checked row is rebound after notifyChange; the selection is cleared so that later
            // rebinds of that row don't repeat them.
            if(position == adapter.checkedPosition && adapter.isViewModelNotNull()){
                adapter.checkedPosition = -1
                adapter.setMethodCheesed(bottomSheetItem)
            }
        }

        private fun setOptionItem(type: BottomSheetType) {
            // For any other type, the text, colour and icon stay as the previous bind left them,
            // and only the visibility below changes.
            when (type) {
                BottomSheetType.ADD_NEW_DEVICE -> {
                    optionDescription.text = getString(R.string.new_device_option)
                    optionDescription.setTextColor(itemView.resources.getColor(R.color.violet))
                    imageViewOption.setImageDrawable(itemView.resources.getDrawable(R.drawable.ic_add_purple))
                }
                BottomSheetType.ADD_NEW_SAFE_ZONE -> {
                    optionDescription.text = getString(R.string.new_safe_location_option)
                    optionDescription.setTextColor(itemView.resources.getColor(R.color.green))
                    imageViewOption.setImageDrawable(itemView.resources.getDrawable(R.drawable.ic_add_green))
                }
                else -> {
                    // Nothing
                }
            }
            deviceDetail.visibility = View.GONE
            optionDetail.visibility = View.VISIBLE
        }

        /**
         * A device's name, location and battery icon are enabled only when DeviceUtils.hasLocation
         * is true. Locations outside a safe zone take their colour from the selector_text_enabled
         * state list, which tracks that enabled flag.
         */
        private fun setDeviceItem(device: Device) {
            deviceName.text = device.name
            deviceName.isEnabled = DeviceUtils.hasLocation(device)
            deviceLocation.isEnabled = DeviceUtils.hasLocation(device)
            // If there is no location, the description is replaced by the not-available string,
            // whatever locationDescription holds.
            deviceLocation.text = if (DeviceUtils.hasLocation(device)) {
                device.locationDescription
            } else {
                getString(R.string.location_not_available)
            }
            deviceLocation.setTypeface(null, Typeface.BOLD)
            if (device.isSafeLocation) {
                deviceLocation.setTextColor(itemView.resources.getColor(R.color.green))
            } else {
                deviceLocation.setTextColor(itemView.resources.getColorStateList(R.color.selector_text_enabled))
            }
            // Both branches set visibility explicitly because a recycled holder may still show the
            // previous row's message.
            if (device.hasActiveServicePlan) {
                deviceMessage.visibility = View.GONE
            } else {
                deviceMessage.visibility = View.VISIBLE
                deviceMessage.text = getString(R.string.device_no_active_service_plan_action)
                deviceMessage.setTextColor(itemView.resources.getColor(R.color.blue))
                deviceMessage.setTypeface(null, Typeface.BOLD)
            }
            // The remote image is loaded only when the device has a location and a non-empty url,
            // and two fallback drawables are passed along. In every other case, the unreachable
            // icon is set directly.
            if(DeviceUtils.hasLocation(device) && device.url.isNotEmpty()) {
                setDeviceImageView(itemView.context, device.url,
                    imageViewOption, itemView.resources.getDrawable(R.drawable.ic_device_unreachable),
                    itemView.resources.getDrawable(R.drawable.ic_device_without_image))
            } else {
                imageViewOption.setImageDrawable(itemView.resources.getDrawable(R.drawable.ic_device_unreachable))
            }
            // The battery bitmap is always replaced, then enabled or disabled using the same
            // location test as the text views.
            batteryImageView.setImageBitmap(DeviceUtils.batteryIcon(device, itemView.resources))
            batteryImageView.isEnabled = DeviceUtils.hasLocation(device)
            optionDetail.visibility = View.GONE
            deviceDetail.visibility = View.VISIBLE
        }

        private fun getString(resourceInt: Int): String {
            return itemView.resources.getString(resourceInt)
        }
    }
}
