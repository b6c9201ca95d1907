/*
 * Lets the user place a new safe zone or edit an existing one on a map, feeding the zone's
 * location, name, radius and notification flag into a SafeZoneViewModel shared with the activity.
 * isEditOperation() picks between the two modes, and onMapReady sets currentPosition, then the
 * listeners, then the seek bar range, in that order. Camera moves, typing, the seek bar and the
 * switch each write one field to the view model, and the done button asks it to validate. The
 * outcome comes back through safeZoneStatus, whose observer shows error dialogs, saves or updates
 * the zone, shows or hides loading, and navigates back.
 */
package com.velmebex.activities.safelocation

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.velmebex.R
import com.velmebex.activities.map.MapFragment
import com.velmebex.activities.utils.viewModel.SafeZoneViewModel
import com.velmebex.activities.utils.viewModel.type.SafeZoneOperation
import com.velmebex.activities.utils.viewModel.type.SafeZoneStatus
import com.velmebex.utils.data.DistanceUtils
import com.velmebex.utils.data.IntegerUtils
import com.velmebex.utils.utilities.invokeAlertDialogMessage
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText

class SafeZoneFragment : MapFragment() {

    /**
     * Scoped to the activity, so the zone being built outlives this fragment; that is why
     * clearData() is called whenever the screen is left.
     */
    private val safeZoneViewModel: SafeZoneViewModel by activityViewModels()
    /**
     * Set in onMapReady before any listener is attached; reading it before the map is ready throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var currentPosition: LatLng

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The back destination is computed once here, from the operation state the view model
        // holds when the fragment is created.
        onBackPressAction(goBackAction())
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_safe_zone, container, false)
        val stringId = if (safeZoneViewModel.isEditOperation()) R.string.edit_zone_title else R.string.safe_zone_title
        initActionBarView(view, getString(stringId), R.menu.done_action_bar, R.drawable.ic_back_action)
        return view
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.done_action_bar, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The done button only starts validation; the result arrives asynchronously through the
     * safeZoneStatus observer in setListeners.
     */
    public override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.btn_go_done_menu -> {
            safeZoneViewModel.validateZoneRequest()
            true
        }
        else -> false
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        if (safeZoneViewModel.isEditOperation()) {
            setSafeLocationSelected()
        } else {
            // In add mode the zone starts at the user's own location, so a request sent without
            // moving the camera still carries coordinates.
            currentPosition = mapViewModel.getPersonalLatLng()
            safeZoneViewModel.setZoneLocation(currentPosition.latitude, currentPosition.longitude)
            centerMap(listOf(currentPosition))
        }
        setListeners()
        // Listeners are attached before the max and progress are set, so onProgressChanged
        // updates the accuracy, marker and radius text: raising the layout's max calls it, and so
        // does a changed progress.
        setAccuracyProgress()
    }

    private fun setSafeLocationSelected() {
        // The selected zone data is loaded first. The calls below assume selectedZone() is
        // non-null in edit mode and throw otherwise.
        safeZoneViewModel.setZoneSelectedData()
        requireView().findViewById<TextInputEditText>(R.id.et_safe_location_name).setText(
                safeZoneViewModel.selectedZone()!!.name)
        requireView().findViewById<Switch>(R.id.sw_notifications).isChecked = safeZoneViewModel.selectedZone()!!.notificationEnable
        currentPosition = safeZoneViewModel.getOptionSelectedLocation()
        centerMap(listOf(currentPosition))
        // The radius comes from the seek bar's current progress; the marker is redrawn once
        // setAccuracyProgress changes that progress.
        addSafeZoneMaker(currentPosition, IntegerUtils.toAccuracyValue(requireView().findViewById<SeekBar>(R.id.sb_accuracy).progress))
    }

    /**
     * Leaving through the navigation icon also resets the shared view model, so the next visit
     * starts with no leftover zone data.
     */
    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goToNextFragment(goBackAction())
        safeZoneViewModel.clearData()
    }

    private fun setListeners() {
        // Whatever point the camera rests on becomes the zone centre; each move updates the view
        // model and redraws the marker at the current radius.
        map.setOnCameraMoveListener {
            currentPosition = getCurrentPosition()
            safeZoneViewModel.setZoneLocation(currentPosition.latitude, currentPosition.longitude)
            addSafeZoneMaker(currentPosition, IntegerUtils.toAccuracyValue(requireView().findViewById<SeekBar>(R.id.sb_accuracy).progress))
        }
        requireView().findViewById<TextInputEditText>(R.id.et_safe_location_name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke is stored as-is; whether the name is acceptable is decided only
                // when the done button triggers validation.
                safeZoneViewModel.setZoneName(s.toString())
            }
        })
        requireView().findViewById<SeekBar>(R.id.sb_accuracy).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                safeZoneViewModel.setZoneAccuracy(IntegerUtils.toAccuracyValue(progress))
                addSafeZoneMaker(currentPosition, IntegerUtils.toAccuracyValue(requireView().findViewById<SeekBar>(R.id.sb_accuracy).progress))
                // The radius label is formatted with the distance unit taken from the application
                // data, so it matches the user's measurement setting.
                requireView().findViewById<TextView>(R.id.tv_radius_range).text =
                        DistanceUtils.toMediumDistanceFormat(context!!, IntegerUtils.toAccuracyValue(progress),
                                getString(safeZoneViewModel.applicationData().measurementMediumDistance))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        requireView().findViewById<Switch>(R.id.sw_notifications).setOnCheckedChangeListener { _, isChecked -> safeZoneViewModel.setZoneEnableNotification(isChecked) }
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and is
        // added again on the next onMapReady.
        safeZoneViewModel.safeZoneStatus.observe(viewLifecycleOwner, Observer {
            it?.let {
                when (it) {
                    SafeZoneStatus.INVALID_NAME -> {
                        invokeAlertDialogMessage(context!!, getString(R.string.error), getString(R.string.name), R.string.btn_ok)
                    }
                    SafeZoneStatus.INVALID_ACCURACY -> {
                        // For an invalid radius, the dialog's message is the radius text currently
                        // shown under the seek bar.
                        invokeAlertDialogMessage(context!!, getString(R.string.error), requireView().findViewById<TextView>(R.id.tv_radius_range).text.toString(), R.string.btn_ok)
                    }
                    // A valid request picks update or save by mode and shows loading; the later
                    // NETWORK_ERROR or OK status hides it again.
                    SafeZoneStatus.VALID_REQUEST -> {
                        if (safeZoneViewModel.isEditOperation()) {
                            safeZoneViewModel.updateZoneDetails()
                        } else {
                            safeZoneViewModel.saveZoneDetails()
                        }
                        safeZoneViewModel.showLoading(fragmentManager!!)
                    }
                    SafeZoneStatus.NETWORK_ERROR -> {
                        safeZoneViewModel.hideLoading()
                        invokeAlertDialogMessage(context!!, getString(R.string.error), getString(R.string.non_connection), R.string.btn_ok)
                    }
                    // Success returns to the previous screen and clears the shared zone data so
                    // that a stale zone is not reused.
                    SafeZoneStatus.OK -> {
                        safeZoneViewModel.hideLoading()
                        goToNextFragment(goBackAction())
                        safeZoneViewModel.clearData()
                    }
                    else -> {}
                }
            }
        })
    }

    private fun setAccuracyProgress() {
        // Progress ranges over 0..200; for example, a stored accuracy of 120 puts the bar at 70 in
        // edit mode.
        requireView().findViewById<SeekBar>(R.id.sb_accuracy).max = 200
        // In edit mode the seek bar starts at the stored accuracy minus 50
        requireView().findViewById<SeekBar>(R.id.sb_accuracy).progress = if (safeZoneViewModel.isEditOperation()) safeZoneViewModel.selectedZone()!!.accuracy.toInt() - 50 else 0
    }

    private fun goBackAction(): Int {
        // Adding a zone that was not started from ADD_MENU returns to the map screen; editing, or
        // adding from ADD_MENU, returns to the zone list.
        return if (!safeZoneViewModel.isEditOperation() && safeZoneViewModel.safeZoneOperation.value != SafeZoneOperation.ADD_MENU) R.id.action_MapFragment else R.id.action_SafeZoneListFragment
    }
}
