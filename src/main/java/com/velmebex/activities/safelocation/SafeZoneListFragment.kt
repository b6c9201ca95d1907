/*
 * Shows the user's saved safe zones and steers every screen action through the `safeZoneOperation`
 * LiveData of a view model shared across the activity. Menu taps, adapter events and button clicks
 * become operations, and the observer registered in `setListener` turns each operation into a
 * navigation, a bottom sheet, a delete or a redraw. A loading dialog is shown when the view is
 * created and again when a delete starts. Only the `FIND_LIST_SUCCESSFULLY` and `ERROR` branches
 * hide it, so every flow has to end in one of them. Both the empty state and the list are found in
 * the inflated view, so `setListener` must run after `onCreateView`.
 */
package com.velmebex.activities.safelocation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.activities.utils.adapters.SafeZoneAdapter
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.base.BottomSheetModal
import com.velmebex.activities.utils.viewModel.SafeZoneViewModel
import com.velmebex.activities.utils.viewModel.type.SafeZoneOperation
import com.velmebex.utils.utilities.invokeAlertDialogMessage

class SafeZoneListFragment: BaseFragment() {

    /**
     * Scoped to the activity, so the edit screen and this list share the same operation stream,
     * selected option and bottom sheet across navigation.
     */
    private val safeZoneViewModel: SafeZoneViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        safeZoneViewModel.init()
        // when back button is pressed move to map screen
        onBackPressAction(R.id.action_MapFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_safe_zone_list, container, false)
        // Update action bar title
        val actionBarTitle = getString(R.string.startup_safe_zone_title)
        // init top menu
        initActionBarView(view,actionBarTitle, R.menu.add_action_bar,R.drawable.ic_back_action)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Open loading to init data
        safeZoneViewModel.showLoading(fragmentManager!!)
        // Uses `viewLifecycleOwner`, so the observer is dropped with the view. LiveData delivers
        // any value it already holds to a newly registered observer, so recreating the view
        // replays the last operation.
        setListener()
        setClickListener()
    }

    /**
     * Handle on navigation view item selected
     *
     * */

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goToNextFragment(R.id.action_MapFragment)
    }

    /**
     *
     * Handle menu options
     * */
    override fun onOptionsItemSelected(item: MenuItem): Boolean{

        return when(item.itemId){
            R.id.go_to_add ->{
                // `postValue` hands the value to the main thread later, and the observer then
                // performs the navigation.
                safeZoneViewModel.safeZoneOperation.postValue(SafeZoneOperation.ADD_MENU)
                true
            } else ->{
                // Returning false lets any other handler process items this menu does not own.
                false
            }
        }
    }

    /**
     * Reacts to the safe zone operations emitted by the view model
     */
    private fun setListener(){

        safeZoneViewModel.safeZoneOperation.observe(viewLifecycleOwner,object : Observer<SafeZoneOperation> {
            override fun onChanged(operation: SafeZoneOperation?) {
                when (operation) {
                    SafeZoneOperation.FIND_LIST_SUCCESSFULLY ->{
                        // An empty list shows the empty-state layout and hides the scroll view. It
                        // also hides the loading here, because `initSafeZoneListView`, which does
                        // that otherwise, is skipped.
                        if (safeZoneViewModel.safeZoneList.isEmpty()){
                            safeZoneViewModel.hideLoading()
                            val nonResultsView = requireView()
                                .findViewById<LinearLayout>(R.id.non_safe_zone_data)
                            nonResultsView.visibility = View.VISIBLE
                            val safeZoneView = requireView()
                                .findViewById<ScrollView>(R.id.safe_zone_data)
                            safeZoneView.visibility = View.GONE
                        }else{
                            // init safe zone list view
                            initSafeZoneListView()
                        }
                    }
                    SafeZoneOperation.EDIT, SafeZoneOperation.EDIT_MENU ->{

                        // Only `EDIT_MENU` comes with the bottom sheet open, so plain `EDIT`
                        // navigates without dismissing anything.
                        if (operation == SafeZoneOperation.EDIT_MENU){
                            // Hide bottom modal
                            safeZoneViewModel.bottomSheetModal.dismiss()
                        }
                        // Go to edit fragment
                        goToNextFragment(R.id.action_SafeZoneFragment)
                    }
                    SafeZoneOperation.ADD_MENU ->{
                        // Go to edit fragment
                        goToNextFragment(R.id.action_SafeZoneFragment)
                    }
                    // The title is formatted with the selected option's name. When
                    // `optionSelected` holds null, `String.format` inserts the text "null".
                    SafeZoneOperation.MENU_OPTIONS ->{
                        // Define bottom modal view
                        val message = String.format(getString(R.string.bottom_menu_safe_location_title),
                            (safeZoneViewModel.optionSelected.value)?.name)
                        // Init bottom modal and initialize
                        safeZoneViewModel.bottomSheetModal = BottomSheetModal(message)
                        // Show bottom menu with options
                        safeZoneViewModel.bottomSheetModal.show(
                            fragmentManager!!, "BottomSheetModal")
                    }
                    SafeZoneOperation.DELETE ->{
                        // Hide modal
                        safeZoneViewModel.bottomSheetModal.dismiss()
                        // The delete shows the loading dialog again, and it stays until a later
                        // `FIND_LIST_SUCCESSFULLY` or `ERROR` branch hides it.
                        safeZoneViewModel.showLoading(fragmentManager!!)
                        // Delete selected safe zone
                        safeZoneViewModel.deleteSafeZone()

                    }
                    SafeZoneOperation.DELETE_SUCCESSFULLY ->{
                        // After a delete the whole list is requested again rather than the row
                        // being removed locally.
                        safeZoneViewModel.findSafeZones()
                    }
                    SafeZoneOperation.ERROR ->{
                        safeZoneViewModel.hideLoading()
                        // A failed call is reported as a connection problem, and the empty-state
                        // view replaces the list, so stale rows are not left on screen.
                        invokeAlertDialogMessage(requireContext(),getString(R.string.error),
                            getString(R.string.non_connection),R.string.btn_ok)
                        val nonResultsView = requireView()
                            .findViewById<LinearLayout>(R.id.non_safe_zone_data)
                        nonResultsView.visibility = View.VISIBLE
                        val safeZoneView = requireView()
                            .findViewById<ScrollView>(R.id.safe_zone_data)
                        safeZoneView.visibility = View.GONE
                    }
                }
            }
        })
    }

    private fun setClickListener(){
        // The cast throws if the view with this id is not a `Button`.
        val goToAddBtn = requireView().findViewById<View>(R.id.btn_go_to_add_safe_zone) as Button

        goToAddBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToNextFragment(R.id.action_SafeZoneFragment)
                // Clearing the operation data after navigating keeps the add screen from starting
                // with leftovers from an earlier edit.
                safeZoneViewModel.clearOperationData()
            }
        })
    }

    private fun initSafeZoneListView(){
        val context = requireContext()
        val recyclerLayout = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        // A new adapter is built on every successful fetch. It receives the view model's current
        // list and the view model itself, so row actions can post operations.
        val adapter = SafeZoneAdapter(safeZoneViewModel.safeZoneList,safeZoneViewModel)
        val safeZoneRecyclerView = (requireView().findViewById<View>(R.id.safe_zone_list) as RecyclerView).apply {
            this.adapter = adapter
            layoutManager = recyclerLayout
        }
        val nonResultsView = requireView()
            .findViewById<LinearLayout>(R.id.non_safe_zone_data)
        // This is the mirror of the empty branch, but it shows the `RecyclerView` itself and
        // leaves the scroll view's visibility unchanged.
        nonResultsView.visibility = View.GONE
        safeZoneRecyclerView.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        // Hiding the loading last means it stays up until the adapter is attached.
        safeZoneViewModel.hideLoading()
    }
}
