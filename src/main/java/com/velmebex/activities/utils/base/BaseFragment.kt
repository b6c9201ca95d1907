/*
 * Base class for fragments that gives them shared helpers: toolbar setup, input error display,
 * back-press handling, navigation between graphs, starting a beacon scan and reporting errors to
 * Sentry. Every initActionBarView overload calls the full version. That version expects the view
 * to contain the simple_toolbar_action_bar toolbar and uses the non-null assertion on it. It also
 * sends menu clicks to onOptionsItemSelected and navigation icon clicks to
 * onNavigationItemSelected, which subclasses can override. Helpers that use context!! or
 * fragmentManager!! throw if the fragment is not attached.
 */
package com.velmebex.activities.utils.base

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.annotation.NavigationRes
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.utils.utilities.BeaconUtils
import com.velmebex.utils.utilities.setDeviceImageView
import com.google.android.material.textfield.TextInputLayout
import io.sentry.Sentry

/**
 * Class contains common fragment functions
 */
abstract class BaseFragment : Fragment() {

    /**
     * Assigned only in startScanDevices; each call there replaces it with a new instance bound to
     * the given view model.
     */
    private lateinit var beaconUtils: BeaconUtils

    fun startScanDevices(deviceViewModel: DeviceViewModel) {
        // Throws if the fragment has no context at this point.
        beaconUtils = BeaconUtils(context!!, deviceViewModel)
        beaconUtils.startScan()
    }

    /**
     * Changes only the title text; it throws if the view has no toolbar with that id.
     */
    fun updateTitle(view: View, tittle: String) {
        val toolbar: Toolbar? = view.findViewById(R.id.simple_toolbar_action_bar)
        toolbar!!.findViewById<TextView>(R.id.toolbar_title).text = tittle
    }


    /**
     * Gives the sign-up screens a fixed title and a back icon, with no menu and no device image.
     */
    fun initSigUpActionBarView(view: View) {
        val tittle: String = getString(R.string.signup_register_title)
        initActionBarView(view, tittle, null, navigationIcon = R.drawable.ic_back_action)
    }

    fun initActionBarView(view: View, tittle: String) {
        initActionBarView(view, tittle, null, null, null)
    }

    fun initActionBarView(view: View, tittle: String, menu: Int?) {
        initActionBarView(view, tittle, menu, null, null)
    }

    fun initActionBarNoMenuView(view: View, tittle: String, navigationIcon: Int?, isWhiteTitle: Boolean = false) {
        initActionBarView(view, tittle, null, navigationIcon = navigationIcon, deviceUrl = null, isWhiteTitle = isWhiteTitle)
    }

    fun initActionBarNoMenuView(view: View, tittle: String, navigationIcon: Int?, deviceUrl: String?) {
        initActionBarView(view, tittle, null, navigationIcon = navigationIcon, deviceUrl = deviceUrl)
    }


    /**
     * Precondition: the toolbar must hold toolbar_title and image_device, because both branches of
     * the device check touch image_device.
     */
    fun initActionBarView(view: View, tittle: String, menu: Int?, navigationIcon: Int?, deviceUrl: String? = null, isWhiteTitle: Boolean = false) {
        val toolbar: Toolbar? = view.findViewById(R.id.simple_toolbar_action_bar)
        toolbar!!.findViewById<TextView>(R.id.toolbar_title).text = tittle
        // There is no else branch, so a false value leaves the title's current appearance as it
        // is.
        if(isWhiteTitle){
            TextViewCompat.setTextAppearance(toolbar.findViewById<TextView>(R.id.toolbar_title), R.style.toolbarWhiteTitle)
        }
        if (menu != null) {
            toolbar.inflateMenu(menu)
        }
        if (navigationIcon != null) {
            toolbar.navigationIcon = this.context!!.getDrawable(navigationIcon)
        }
        // The device image is shown only for a non-empty URL; for null or "" it is hidden.
        if (!deviceUrl.isNullOrEmpty()) {
            toolbar.findViewById<ImageView>(R.id.image_device).visibility = View.VISIBLE
            setDeviceImageView(
                this.context!!,
                deviceUrl,
                toolbar.findViewById<ImageView>(R.id.image_device),
                view.resources.getDrawable(R.drawable.ic_device_unreachable),
                view.resources.getDrawable(R.drawable.ic_device_without_image)
            )
        } else {
            toolbar.findViewById<ImageView>(R.id.image_device).visibility = View.GONE
        }
        // Returns whatever onOptionsItemSelected returns for the clicked item, so subclasses
        // handle menu actions by overriding that method.
        toolbar.setOnMenuItemClickListener { menuItem ->
            onOptionsItemSelected(menuItem)
        }

        toolbar.setNavigationOnClickListener {
            onNavigationItemSelected()
        }
    }

    /**
     * With a null id, the error state is still turned on but the current message is kept.
     */
    fun setErrorMessage(inputEditText: TextInputLayout, error: Int?) {
        if (error != null) {
            inputEditText.error = getString(error)
        }
        inputEditText.isErrorEnabled = true
    }

    /**
     * Unlike the Int overload, an empty string, which is the default, changes nothing and does not
     * turn on the error state.
     */
    fun setErrorMessage(inputEditText: TextInputLayout, error: String = "") {
        if (error.isNotEmpty()) {
            inputEditText.error = error
            inputEditText.isErrorEnabled = true
        }
    }

    fun clearError(inputEditText: TextInputLayout) {
        inputEditText.error = null
        inputEditText.isErrorEnabled = false
    }

    /**
     * Does nothing by default; subclasses override it to react to the toolbar's navigation icon.
     */
    open fun onNavigationItemSelected() {}

    /**
     * Turns a back press into navigation to the given action id.
     */
    open fun onBackPressAction(actionId: Int) {
        onBackPressAction(object : BackPressAction {
            override fun handleAction() {
                findNavController().navigate(actionId)
            }
        })
    }

    open fun onBackPressAction(callback: BackPressAction? = null) {
        // The callback is enabled and tied to this fragment's lifecycle, so while the fragment is
        // active it takes every back press. With the default null callback, back presses are
        // consumed and nothing happens.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                callback?.handleAction()
            }
        })
    }

    /**
     * Swaps the fragment in the given container for newFragment and adds the change to the back
     * stack, so back returns to the fragment that was there before.
     */
    fun replaceFragment(actuallyFragment: Int, newFragment: Fragment?) {
        fragmentManager!!.beginTransaction()
            .setCustomAnimations(
                R.anim.nav_default_enter_anim,
                R.anim.nav_default_exit_anim
            )
            .replace(actuallyFragment, newFragment!!)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Loads a navigation graph into the given host with fragmentId as its start destination, and
     * bundle is passed to that destination as its arguments.
     */
    fun navigateOtherStartFragment(
        navHostFragment: NavHostFragment,
        @NavigationRes navigationId: Int,
        @IdRes
        fragmentId: Int,
        bundle: Bundle
    ) {

        val navController = navHostFragment.navController
        val graph = navController.navInflater.inflate(navigationId)
        graph.setStartDestination(fragmentId)
        navController.setGraph(graph, bundle)
    }

    fun goToNextFragment(action: Int) {
        findNavController().navigate(action)
    }

    fun goToNextFragment(action: Int, bundle: Bundle) {
        findNavController().navigate(action, bundle)
    }

    /**
     * Casts parentFragment to NavHostFragment, so it throws unless this fragment sits directly
     * inside a nav host.
     */
    fun goToMapNavigation() {
        navigateOtherStartFragment(
            parentFragment as NavHostFragment,
            R.navigation.map_navigation,
            R.id.mapDeviceMakerFragment,
            Bundle()
        )
    }

    /**
     * Sends the throwable to Sentry as a captured exception.
     */
    fun sendSentryLog(throwable: Throwable){
        Sentry.captureException(throwable)
    }
}
