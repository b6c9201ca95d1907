/*
 * Routes the user in onCreate by the stored account state. If logged in, it registers the
 * notification token, fetches user data and goes to map navigation. If login values are stored, it
 * hands them to the view model before the same navigation. Otherwise it fetches setting data. Once
 * the view exists, it fills a background pager tied to a circle indicator and wires buttons to
 * signup, login and forgot-password destinations.
 */
package com.velmebex.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager

import com.velmebex.R
import com.velmebex.activities.utils.adapters.StartupAdapter
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.AccountViewModel
import com.viewpagerindicator.CirclePageIndicator

class StartupFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so its other fragments share this AccountViewModel instance.
     */
    private val accountViewModel by activityViewModels<AccountViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when {


            // The first true branch wins, so stored values are used only when isUserLogged is
            // false.
            accountViewModel.applicationData().isUserLogged() -> {

                accountViewModel.notificationService.registerFirebaseToken(context!!)
                accountViewModel.findUserData()
                goToMapNavigation()
            }

            accountViewModel.applicationData().hasLoggingValue() -> {

                accountViewModel.notificationService.registerFirebaseToken(context!!)

                // Both !! throw if hasLoggingValue is true while the email or password is null.
                accountViewModel.setLoginValues(
                    accountViewModel.applicationData().getEmail()!!, accountViewModel.applicationData().getPassword()!!
                )

                goToMapNavigation()

            } else -> accountViewModel.findSettingData() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_startup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        this.setAdapter()
        this.setClickListeners()
    }

    private fun setAdapter() {

        view!!.findViewById<ViewPager>(R.id.vw_startup_background).adapter = StartupAdapter(requireContext())

        // Keeps up to three pages on each side of the current one alive instead of recreating
        // them.
        view!!.findViewById<ViewPager>(R.id.vw_startup_background).offscreenPageLimit = 3

        // The indicator is bound to the same pager id after its adapter is set.
        view!!.findViewById<CirclePageIndicator>(R.id.cv_startup_step).setViewPager(view!!.findViewById(R.id.vw_startup_background))
    }

    private fun setClickListeners() {

        // The ?. skips the listener when the layout has no such button.
        view!!.findViewById<Button>(R.id.btn_signup_action)?.setOnClickListener { this.goToNextFragment(R.id.action_startupFragment_to_signup_navigation) }

        view!!.findViewById<Button>(R.id.btn_go_login)?.setOnClickListener { this.goToNextFragment(R.id.action_startupFragment_to_loginFragment) }

        // Passes FORGOT_ORIGIN set to START as the destination's argument bundle.
        view!!.findViewById<LinearLayout>(R.id.go_forgot_password)?.setOnClickListener { this.goToNextFragment(R.id.action_startupFragment_to_forgotPasswordFragment, bundleOf("FORGOT_ORIGIN" to "START")) }
    }
}
