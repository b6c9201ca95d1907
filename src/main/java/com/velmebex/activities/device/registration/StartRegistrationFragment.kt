/*
 * Serves as the first registration screen, offering manual entry, camera scanning and a link to
 * buy a device. Account settings are requested when the fragment is created, and the buy link
 * opens their shop URL only once they are present. The system back press and the toolbar
 * navigation icon both target the map. If that action throws, they fall back to map navigation.
 */
package com.velmebex.activities.device.registration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.base.BackPressAction
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.AccountViewModel

class StartRegistrationFragment : BaseFragment() {

  /**
   * This view model is scoped to the host activity, so settings loaded elsewhere in that activity
   * are visible here too.
   */
  private val accountViewModel: AccountViewModel by activityViewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The buy link needs the settings; after an automatic login nothing else loads them here.
    accountViewModel.findSettingData()
    // This is called in onCreate, so it runs once per fragment instance rather than on each view
    // creation.
    onBackPressAction(object : BackPressAction {
      override fun handleAction() {
        try {
          goToNextFragment(R.id.action_MapFragment)
        } catch (e: Exception) {
          goToMapNavigation()
        }
      }
    })
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val view = inflater.inflate(
      R.layout.fragment_start_registration,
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

  override fun onNavigationItemSelected() {
    super.onNavigationItemSelected()
    try {
      goToNextFragment(R.id.action_MapFragment)
    } catch (e: Exception) {
      goToMapNavigation()
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setClickListeners()
  }

  /**
   * Setup click listeners for manual or camera registration and the shop link
   */
  private fun setClickListeners() {
    requireView().findViewById<Button>(
      R.id.btn_manually_new_device
    )?.setOnClickListener {
      goToNextFragment(R.id.action_startRegistrationFragment_to_serialNumberStepFragment)
    }

    requireView().findViewById<Button>(
      R.id.btn_camera_new_device
    )?.setOnClickListener {
      goToNextFragment(R.id.action_startRegistrationFragment_to_scanDeviceFragment)
    }
    requireView().findViewById<TextView>(
      R.id.tv_buy_device_title
    ).setOnClickListener {
      // Taps do nothing while the settings have not arrived, for example right after the request
      // made in onCreate.
      if (accountViewModel.settingData != null) {
        // The shop URL is handed to any app that handles an ACTION_VIEW intent, usually a browser.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(accountViewModel.settingData?.shopUrl)))
      }
    }
  }
}
