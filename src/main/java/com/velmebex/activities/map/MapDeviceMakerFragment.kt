/*
 * Shows the user's devices and safe zones as map markers, with a side drawer menu and a bottom
 * sheet list, all fed by two view models shared with the host activity. onCreate starts the device
 * and safe zone loads, onViewCreated binds the menu and shows a loading dialog, and onMapReady
 * attaches every observer through setListeners. A device status other than a network error then
 * redraws the markers, rebuilds the bottom sheet list and closes the loading dialog. Marker taps
 * and list rows both post to optionSelected, whose observer picks the next screen.
 */
package com.velmebex.activities.map

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velmebex.R
import com.velmebex.activities.utils.adapters.BottomSheetAdapter
import com.velmebex.activities.utils.adapters.MenuAdapter
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.SafeZoneViewModel
import com.velmebex.activities.utils.viewModel.model.BottomSheetItem
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.activities.utils.viewModel.type.BottomSheetType
import com.velmebex.activities.utils.viewModel.type.DeviceOperationStatus
import com.velmebex.activities.utils.viewModel.type.MenuType
import com.velmebex.activities.utils.viewModel.type.SafeZoneOperation
import com.velmebex.services.model.response.AccountResponse
import com.velmebex.utils.utilities.EmailUtils
import com.velmebex.utils.utilities.OnClickListenerInterface
import com.velmebex.utils.utilities.invokeAlertDialogMessage
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior

/*
Fragment that show maker in map with the devices and safe Zones
 */
class MapDeviceMakerFragment : MapFragment() {

    /**
     * Scoped to the activity, so other fragments in it see the same device list, selection and
     * account data.
     */
    private val deviceViewModel: DeviceViewModel by activityViewModels()
    private val safeZoneViewModel: SafeZoneViewModel by activityViewModels()
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>
    /**
     * Assigned in onViewCreated and read by the drawer click listener, which is attached later, in
     * onMapReady.
     */
    private lateinit var menuAdapter: MenuAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressAction()
        // Both loads start before any view exists; their results reach the LiveData observers
        // attached in setListeners.
        deviceViewModel.init()
        safeZoneViewModel.findSafeZones()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_map_device_maker, container, false)
        // The action bar is set up on the freshly inflated view, because requireView() is not yet
        // available inside onCreateView.
        initActionBarView(
            view,
            getString(R.string.map_view_tittle),
            R.menu.update_action_bar,
            R.drawable.ic_active_menu
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sheetBehavior = BottomSheetBehavior.from(requireView().findViewById(R.id.bottom_sheet_layout))
        //Set Menu Options and account info
        menuAdapter = MenuAdapter(context!!)
        requireView().findViewById<ListView>(R.id.menu_list_view).adapter = menuAdapter
        // The version label is a fixed string, not read from the build.
        requireView().findViewById<TextView>(R.id.tv_app_version).text = "3.5.9"
        // This dialog stays up until hideLoadingDevices runs, either on a network error or at the
        // end of initBottomSheetListView.
        deviceViewModel.showLoadingDevices(fragmentManager!!)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // Observers are attached here rather than in onViewCreated, so their marker work runs only
        // after the map has been delivered.
        setListeners()
    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        // Toggles the left drawer: it closes if it is open, otherwise it opens.
        if (requireView().findViewById<DrawerLayout>(R.id.menu_drawer).isDrawerOpen(Gravity.LEFT)) {
            requireView().findViewById<DrawerLayout>(R.id.menu_drawer).closeDrawer(Gravity.LEFT)
        } else {
            requireView().findViewById<DrawerLayout>(R.id.menu_drawer).openDrawer(Gravity.LEFT)
        }
    }

    /**
     * Refresh reloads the devices and reopens the loading dialog. Other items return false so the
     * item is not consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.btn_refresh -> {
                deviceViewModel.findDevices()
                deviceViewModel.showLoadingDevices(fragmentManager!!)
                true
            }
            else -> false
        }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Untagged markers are ignored. Any tagged marker must carry a Device, or the cast throws.
        if (marker.tag != null) {
            val deviceItem = (marker.tag as Device)
            // The entry is looked up again by id in the current list, and the lookup may return
            // null.
            val device = deviceViewModel.getDeviceFromList(deviceItem.id)
            // Posting here sends the tap through the same optionSelected observer that handles
            // bottom sheet rows.
            deviceViewModel.optionSelected.postValue(device)
            // Stored as a row tap stores it, so a later lookup by serial (after an edit) finds it.
            device?.let { deviceViewModel.catchDeviceData(it.device) }
        }
        // Returning true consumes the click, so GoogleMap skips its default marker handling (info
        // window and camera move).
        return true
    }

    /**
     * Set View Listeners
     */
    private fun setListeners() = run {
        requireView().findViewById<ListView>(R.id.menu_list_view)?.onItemClickListener =
            object : AdapterView.OnItemClickListener {

                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The tapped row's position is mapped to a MenuType by the adapter, and each
                    // type leads to one action.
                    when (menuAdapter.getItemValue(position)) {
                        MenuType.EDIT_ACCOUNT -> goToNextFragment(R.id.action_mapDeviceMakerFragment_to_accountFragment)
                        MenuType.MANAGE_SAFE_ZONE -> goToNextFragment(R.id.action_mapDeviceMakerFragment_to_safeZoneListFragment)
                        MenuType.GET_SUPPORT ->
                            startActivity(
                                Intent.createChooser(
                                    EmailUtils.sendEmail(
                                        context!!,
                                        deviceViewModel.accountData,
                                        deviceViewModel.deviceList
                                    ),
                                    getString(R.string.support_choose_app)
                                )
                            )
                        // Both links are ignored until settings are available.
                        MenuType.FAQ -> deviceViewModel.settingData?.let { startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(it.faqUrl)
                        )) }
                        MenuType.BUY_NEW_DEVICE -> deviceViewModel.settingData?.let { startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(it.shopUrl)
                        )) }
                        MenuType.SIGN_OUT -> {
                            // The dialog is closed by the accountOperationStatus observer, which
                            // calls hideLoading for every status.
                            deviceViewModel.showLoading(fragmentManager!!)
                            deviceViewModel.singOut()
                        }
                    }
                }
            }

        //Safe Zones Operation
        safeZoneViewModel.apply {
            safeZoneOperation.observe(viewLifecycleOwner,
                Observer<SafeZoneOperation?> { op ->
                    when (op) {
                        // Only a successful list load draws safe zone markers; every other
                        // operation is ignored here.
                        SafeZoneOperation.FIND_LIST_SUCCESSFULLY -> addSafeZoneListMaker(safeZoneViewModel.safeZoneList)
                        else -> Unit
                    }
                })
        }

        //Observe operations with Complex Device
        deviceViewModel.apply {
            devicesOperationStatus.observe(
                viewLifecycleOwner, Observer<DeviceOperationStatus> { devicesOperationStatus ->
                    when (devicesOperationStatus) {
                        // On a network error the user gets an alert and the loading dialog closes,
                        // and the existing markers and list are left as they are.
                        DeviceOperationStatus.NETWORK_ERROR -> {
                            invokeAlertDialogMessage(
                                    context!!, getString(R.string.error), getString(
                                R.string.non_connection
                            ),
                                    R.string.btn_ok
                            )
                            deviceViewModel.hideLoadingDevices()
                        }
                        else -> {
                            // Any other status, success included, rebuilds everything. If a step
                            // throws, the error is reported and the later steps are skipped,
                            // including the hideLoadingDevices call at the end of
                            // initBottomSheetListView.
                            try {
                                //Add markers on screen
                                welcomeMapOptions()
                                // The order matters: the first-visit alert comes first, then the
                                // device scan, the markers and finally the list.
                                startScanDevices(deviceViewModel)
                                addDeviceListMaker(deviceViewModel.deviceList)
                                initBottomSheetListView()
                            } catch (ex: Exception) {
                                sendSentryLog(ex)
                            }
                        }
                    }
                }
            )

            //Observing the menu option
            //TODO see option with another activities
            optionSelected.observe(viewLifecycleOwner, Observer<BottomSheetItem> {
                // Only these three types navigate; other selection types do nothing here.
                when (it.type) {
                    BottomSheetType.DEVICE -> goToNextFragment(R.id.action_mapDeviceMakerFragment_to_deviceDetailFragment)
                    BottomSheetType.ADD_NEW_SAFE_ZONE -> goToNextFragment(R.id.action_mapDeviceFragment_to_safeLocationFragment)
                    BottomSheetType.ADD_NEW_DEVICE -> goToNextFragment(R.id.action_mapDeviceFragment_to_register_device_navigation)
                    else -> Unit
                }
            })

            //Observe User account information
            observerUserData.observe(viewLifecycleOwner, Observer<AccountResponse> {
                // Fills the drawer header with the account's name and email.
                requireView().findViewById<TextView>(R.id.tv_user_name).text = it.fullName
                requireView().findViewById<TextView>(R.id.tv_user_email).text = it.email
            })

            //Observing logout
            accountOperationStatus().observe(viewLifecycleOwner, Observer<AccountOperationStatus> {
                // Called before the branch, so the sign-out dialog closes whatever the outcome.
                hideLoading()
                //clear data
                when (it) {
                    // On success the data is cleared and the start navigation graph replaces the
                    // current one. parentFragment must be a NavHostFragment, or the cast throws.
                    AccountOperationStatus.SING_OUT_DONE -> {
                        clearData()
                        navigateOtherStartFragment(
                            parentFragment as NavHostFragment,
                            R.navigation.start_navigation,
                            R.id.startupFragment,
                            Bundle()
                        )
                    }
                    // On failure the user stays on the map and sees a connection alert.
                    AccountOperationStatus.ERROR_SING_OUT -> {
                        invokeAlertDialogMessage(
                            context!!,
                            getString(R.string.notification_verification_title),
                            getString(R.string.non_connection),
                            R.string.btn_ok
                        )
                    }
                    else -> Unit
                }
            })
        }
    }

    /**
     * Init bottom sheet list
     * Add adapter to the list view
     */
    private fun initBottomSheetListView() {
        // A new adapter is built on every non-error device status, so the list reflects the
        // current bottomOptionList each time.
        val layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        val adapter = BottomSheetAdapter(deviceViewModel.bottomOptionList, deviceViewModel)
        requireView().findViewById<RecyclerView>(R.id.list_device_and_options).apply {
            this.adapter = adapter
            this.layoutManager = layoutManager
            // The loading label is hidden and the list is shown together, so only one of them is
            // visible at a time.
            requireView().findViewById<TextView>(R.id.loading).apply {
                visibility = View.GONE
            }
            visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
        // Closes the dialog opened in onViewCreated or by refresh.
        deviceViewModel.hideLoadingDevices()
    }

    //Change flag initial map
    private fun welcomeMapOptions() {
        //Show the first time alert
        if (deviceViewModel.applicationData().isNewOnMAp) {
            // The flag is cleared before the dialog is shown, so later device status updates in
            // the same data object skip the alert.
            deviceViewModel.applicationData().isNewOnMAp = false
            // The first button goes to safe zone creation; the "maybe later" button gets no
            // listener here.
            invokeAlertDialogMessage(
                context!!,
                getString(R.string.map_initial_alert_title), getString(R.string.map_initial_alert_description),
                R.string.map_initial_alert_add_safe_zone,
                object : OnClickListenerInterface {
                    override fun onClick() {
                        goToNextFragment(R.id.action_SafeZoneFragment)
                    }
                }, R.string.btn_maybe_later
            )
        }
    }
}
