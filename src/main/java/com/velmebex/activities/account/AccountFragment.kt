/*
 * Account screen that shows the user's profile and app settings and lets the user change them.
 * Data lives in an activity-scoped AccountViewModel: onCreate starts the user and setting
 * requests, and onViewCreated shows a loading dialog, registers observers and then wires the
 * controls. The user-data observer fills the profile views, and the status observer turns
 * operation results into alert dialogs. Both observers hide the loading dialog, which several
 * click actions show again before starting a request.
 */
package com.velmebex.activities.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.velmebex.R
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.AccountViewModel
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.services.model.response.AccountResponse
import com.velmebex.utils.utilities.OnClickListenerInterface
import com.velmebex.utils.utilities.invokeAlertDialogMessage

class AccountFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so its data outlives this fragment and is shared with any other
     * fragment that obtains it the same way.
     */
    private val accountViewModel: AccountViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressAction(R.id.action_MapFragment)
        // Both requests start before any view exists. User data reaches the screen through the
        // observer registered later, while setting data is read directly from settingData when a
        // link is tapped.
        accountViewModel.findUserData()
        accountViewModel.findSettingData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_account, container, false)
        // The back icon in this action bar leads to onNavigationItemSelected, which navigates to
        // the map action just as back press does.
        initActionBarNoMenuView(view, getString(R.string.account_title), R.drawable.ic_back_action)
        return view
    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goToNextFragment(R.id.action_MapFragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shown before the observers are registered, because LiveData that already holds a value
        // delivers it while observe is running. That delivery calls hideLoading, so showing the
        // dialog afterwards would leave it open.
        accountViewModel.showLoading(fragmentManager!!)
        setAccountValues()
        setListener()
        setClickListener()
    }

    private fun setAccountValues() {
        // Checked only when the stored system equals the measure_mi string. A value equal to
        // measure_kilometer, or any other value, leaves the switch off.
        val swMeasure = requireView().findViewById<SwitchCompat>(R.id.sw_measure)
        swMeasure.isChecked =
            accountViewModel.applicationData().measurementSystem != getString(R.string.measure_kilometer)
                    && accountViewModel.applicationData().measurementSystem == getString(R.string.measure_mi)

        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // registered again on each new view, receiving the current value right away.
        accountViewModel.observerUserData.observe(
            viewLifecycleOwner,
            object : Observer<AccountResponse> {
                override fun onChanged(account: AccountResponse) {
                    accountViewModel.hideLoading()
                    requireView().findViewById<TextView>(R.id.tv_account_name).text =
                        account.fullName
                    requireView().findViewById<TextView>(R.id.tv_account_email).text =
                        account.email
                    // The phone section is shown only while notifications are enabled, matching
                    // the rule in the switch listener below.
                    requireView().findViewById<RelativeLayout>(R.id.rl_phone_section).visibility =
                        if (account.enableNotification) View.VISIBLE else View.GONE
                    requireView().findViewById<TextView>(R.id.tv_account_cellphone).text =
                        account.cellPhoneNumber
                    // An empty or null number offers verify, an existing one offers edit. Both
                    // labels lead to the same SMS validation screen.
                    requireView().findViewById<TextView>(R.id.tv_account_cellphone_edit).text =
                        if (account.cellPhoneNumber.isNullOrEmpty()) getString(R.string.btn_verify) else getString(
                            R.string.btn_edit
                        )
                    // Setting isChecked here fires the change listener from setClickListener when
                    // the state actually changes. That listener's guard compares against
                    // accountData to decide whether to save.
                    requireView().findViewById<Switch>(R.id.sw_account_enable_notifications).isChecked =
                        account.enableNotification
                }
            })
    }

    private fun setListener() {
        accountViewModel.accountOperationStatus()
            .observe(viewLifecycleOwner, object : Observer<AccountOperationStatus?> {
                // Any status, including null and unhandled values, ends the loading dialog. Only
                // the three listed statuses produce a message.
                override fun onChanged(status: AccountOperationStatus?) {
                    accountViewModel.hideLoading()
                    when (status) {
                        AccountOperationStatus.NETWORK_ERROR -> {
                            invokeAlertDialogMessage(
                                context!!,
                                getString(R.string.error),
                                getString(R.string.non_connection),
                                R.string.btn_ok
                            )
                        }
                        AccountOperationStatus.ERROR_CLEAN_LOCATION_HISTORY -> {
                            invokeAlertDialogMessage(
                                context!!,
                                getString(R.string.notification_verification_title),
                                getString(R.string.non_connection),
                                R.string.btn_ok
                            )
                        }
                        AccountOperationStatus.EMAIL_SENT -> {
                            invokeAlertDialogMessage(
                                context!!,
                                getString(R.string.success),
                                getString(R.string.forgot_password_email_sent),
                                R.string.btn_ok
                            )
                        }
                        else -> {
                        }
                    }

                }
            })
    }

    private fun setClickListener() {
        requireView().findViewById<TextView>(R.id.tv_account_name_edit).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // When this view is recreated on return, the status observer receives the
                // LiveData's current value again. The status held at that moment therefore decides
                // which dialog, if any, appears.
                accountViewModel.initAccountOperationStatus()
                goToNextFragment(R.id.action_accountFragment_to_updateAccountDataFragment)
            }
        })

        requireView().findViewById<TextView>(R.id.tv_account_password_edit).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // The loading dialog stays until a status arrives. EMAIL_SENT produces the success
                // message, and NETWORK_ERROR produces the connection error.
                accountViewModel.showLoading(fragmentManager!!)
                accountViewModel.recoverPassword(accountViewModel.accountData.email)
            }
        })

        requireView().findViewById<TextView>(R.id.tv_account_cellphone_edit)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    accountViewModel.initAccountOperationStatus()
                    goToNextFragment(R.id.action_accountFragment_to_validateSmsFragment)
                }
            })

        requireView().findViewById<Switch>(R.id.sw_account_enable_notifications)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(switch: CompoundButton?, checked: Boolean) {
                    // The setting is only saved when a phone number is shown and the value actually changed
                    if ((requireView().findViewById<TextView>(R.id.tv_account_cellphone)?.text.toString().length > 0)
                        && accountViewModel.accountData.enableNotification == !checked
                    ) {
                        // Example: the switch turns on while enableNotification is false and the
                        // phone text is non-empty, so true is stored and an update is sent. With
                        // an empty phone text, nothing is stored or sent. No loading dialog is
                        // shown for this request.
                        accountViewModel.accountData.enableNotification = checked
                        accountViewModel.updateAccountData()
                    }
                    // Visibility follows the switch even when the guard above skipped saving.
                    requireView().findViewById<RelativeLayout>(R.id.rl_phone_section).visibility =
                        if (!checked) View.GONE else View.VISIBLE
                }

            })

        requireView().findViewById<TextView>(R.id.tv_location_history_clear)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Clearing happens only in the positive-button callback, so cancel leaves
                    // history untouched. A failure comes back as ERROR_CLEAN_LOCATION_HISTORY.
                    invokeAlertDialogMessage(context!!,
                        getString(R.string.clear_location_history),
                        getString(R.string.clear_location_history_message),
                        R.string.btn_ok,
                        object : OnClickListenerInterface {
                            override fun onClick() {
                                accountViewModel.showLoading(fragmentManager!!)
                                accountViewModel.clearLocationHistory()
                            }
                        },
                        R.string.btn_cancel)
                }
            })

        requireView().findViewById<SwitchCompat>(R.id.sw_measure)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // A click listener rather than a checked-change listener, so setting isChecked
                    // in setAccountValues never writes back. By the time onClick runs the switch
                    // has already toggled, so isChecked is the new state: checked stores
                    // measure_mi, unchecked stores measure_kilometer.
                    accountViewModel.applicationData().measurementSystem =
                        getString(if (requireView().findViewById<SwitchCompat>(R.id.sw_measure).isChecked) R.string.measure_mi else R.string.measure_kilometer)
                }
            })

        requireView().findViewById<ImageView>(R.id.iv_go_to_terms_conditions)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Taps are ignored until settings are available.
                    val link = accountViewModel.settingData ?: return
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.termsUrl)))
                }
            })

        requireView().findViewById<ImageView>(R.id.iv_go_to_privacy)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val link = accountViewModel.settingData ?: return
                    // Same null guard as the terms link. The privacy address is opened by whatever
                    // app handles ACTION_VIEW for that URI.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.privateUrl)))
                }
            })
    }
}
