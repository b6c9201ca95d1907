/*
 * Lists the selected device's usage modes and reflects the progress of mode updates. On creation
 * it asks the shared view model to fetch the modes, and the view shows a loading dialog until the
 * list arrives. Two observers drive the screen: new usage-mode data rebuilds the list, while
 * operation status decides the rest. An update in progress shows loading, a failed update hides it
 * with an error toast, and any other status hides it and rebuilds from the current data. Leaving
 * by back press or the toolbar clears the view model's operation.
 */
package com.velmebex.activities.device.operation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.R
import com.velmebex.activities.utils.adapters.UsageModeAdapter
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.type.DeviceOperationStatus
import com.velmebex.services.model.response.UsageModeResponse
import com.velmebex.utils.utilities.showToastMessage

class UsageModeFragment : BaseFragment() {

    /**
     * Replaced by a new instance on every list rebuild; it receives the view model so that rows
     * can act on it.
     */
    private lateinit var usageModeAdapter: UsageModeAdapter

    private val viewModel by activityViewModels<DeviceViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressAction(R.id.action_DeviceDetailFragment)
        // The fetch starts before the view exists; its result reaches the list through
        // usageModeData once the observers are attached in onViewCreated.
        viewModel.findUsageModes()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_usage_mode, container, false)
        val titleText = getString(R.string.device_use_mode_title)
        initActionBarNoMenuView(root, titleText, R.drawable.ic_back_action)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loading stays visible until initUsageModeList or a status update hides it.
        viewModel.showLoading(fragmentManager!!)

        setListener()
    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goToNextFragment(R.id.action_DeviceDetailFragment)
        viewModel.clearOperation()
    }

    override fun onBackPressAction(actionId: Int) {
        super.onBackPressAction(actionId)
        viewModel.clearOperation()
    }

    private fun setListener() {
        viewModel.usageModeData.observe(
            viewLifecycleOwner
        ) { initUsageModeList(it) }

        // Any status other than the two update states, including null, falls through to hide
        // loading and rebuild the list; this needs usageModeData to already hold a value.
        viewModel.devicesOperationStatus.observe(viewLifecycleOwner) {
            if (it != null) {
                when (it) {

                    DeviceOperationStatus.USAGE_MODE_UPDATING -> {
                        viewModel.showLoading(fragmentManager!!)
                        // Returning early leaves the list untouched while the update runs.
                        return@observe
                    }

                    DeviceOperationStatus.USAGE_MODE_ERROR_UPDATING -> {
                        viewModel.hideLoading()
                        context!!.showToastMessage(
                            getString(R.string.error_generic_msg)
                        )
                        // The current list is kept as it is after a failed update.
                        return@observe
                    }

                    else -> {
                    }
                }
            }
            viewModel.hideLoading()
            initUsageModeList(viewModel.usageModeData.value!!)
        }
    }

    private fun initUsageModeList(usageModeResponse: List<UsageModeResponse>) {
        // Builds a fresh layout manager and adapter on each call, so a rebuild fully replaces the
        // RecyclerView's contents instead of updating the old adapter.
        val mLayoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        usageModeAdapter = UsageModeAdapter(usageModeResponse, viewModel)
        val usageModeList = view!!.findViewById<View>(R.id.usage_mode_list) as RecyclerView
        usageModeList.adapter = usageModeAdapter
        usageModeList.layoutManager = mLayoutManager
        usageModeList.visibility = View.VISIBLE
        usageModeAdapter.notifyDataSetChanged()
        // Hiding here covers the first load, which arrives through the data observer rather than
        // the status observer.
        viewModel.hideLoading()
    }

}
