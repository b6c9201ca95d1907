/*
 * Collects a device serial number for manual registration and checks it through a view model
 * shared with the host activity. Each edit re-evaluates whether the next button is enabled.
 * Pressing that button stores the text, requests the lookup and shows a loading indicator. The
 * observed registration status then hides the indicator and either shows a toast or opens a
 * success screen.
 */
package com.velmebex.activities.device.registration

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.DeviceManualRegistrationViewModel
import com.velmebex.activities.utils.viewModel.type.DeviceRegistrationStatus
import com.velmebex.utils.data.StringUtils
import com.velmebex.utils.utilities.showToastMessage
import com.google.android.material.textfield.TextInputEditText

open class SerialNumberStepFragment : BaseFragment() {

  /**
   * This view model is scoped to the activity, so this fragment and the others hosted there share
   * the same serial number and status.
   */
  private val deviceViewModel: DeviceManualRegistrationViewModel by activityViewModels()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {

    val view = inflater.inflate(
      R.layout.fragment_serial_number_step,
      container,
      false
    )
    val title = getString(R.string.device_register_title)
    initActionBarNoMenuView(
      view,
      title,
      R.drawable.ic_back_action
    )
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // This runs on every view creation, before the observers and click handlers are attached.
    deviceViewModel.init()
    setListeners()
    setClickListeners()
  }

  override fun onNavigationItemSelected() {
    super.onNavigationItemSelected()
    try {
      // Any exception from the direct navigation is swallowed and replaced by map navigation.
      goToNextFragment(R.id.action_startRegistrationFragment)
    } catch (e: Exception) {
      goToMapNavigation()
    }
  }

  /**
   * Setup listeners for the serial number input and the registration status
   */
  private fun setListeners() {
    requireView().findViewById<TextInputEditText>(
      R.id.et_serial_number
    )?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(
        charSequence: CharSequence?,
        i: Int,
        i1: Int,
        i2: Int,
      ) {
      }

      override fun onTextChanged(
        charSequence: CharSequence?,
        i: Int,
        i1: Int,
        i2: Int,
      ) {
        val button = requireView().findViewById<Button>(R.id.btn_go_next)
        // The button state is recomputed on every keystroke, so clearing the field or entering
        // text that fails the check disables the button again.
        button?.isEnabled = StringUtils.isValidName(charSequence.toString())
      }

      override fun afterTextChanged(editable: Editable?) {}
    })
    deviceViewModel.deviceRegistrationStatus.observe(viewLifecycleOwner) { status ->
      deviceViewModel.hideLoading()
      if (status == null) return@observe
      when (status) {
        DeviceRegistrationStatus.NOT_AVAILABLE -> {
          requireContext().showToastMessage("Device is not available")
        }

        DeviceRegistrationStatus.AVAILABLE -> {
          // The success screen receives a string resource ID under SUCCESS_MESSAGE and a
          // navigation action ID under NEXT_FRAGMENT, both as Int values.
          goToNextFragment(R.id.action_SuccessFragment, bundleOf(
            "SUCCESS_MESSAGE" to R.string.device_added_message,
            "NEXT_FRAGMENT" to R.id.action_PersonalizeFragment
          ))
        }

        else -> {}
      }
    }
  }

  /**
   * Setup click listener for the next button
   */
  private fun setClickListeners() {
    requireView().findViewById<Button>(
      R.id.btn_go_next
    )?.setOnClickListener {
      // The serial number is stored before the lookup is requested.
      deviceViewModel.setSerialNumber(
        requireView().findViewById<TextInputEditText>(
          R.id.et_serial_number
        )?.text.toString()
      )
      deviceViewModel.findDeviceBySerialNumber()
      deviceViewModel.showLoading(fragmentManager!!)
    }
  }
}
