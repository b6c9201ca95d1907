/*
 * Walks the user through phone verification by SMS. A valid number reveals the send button, and
 * confirming a permission dialog asks the shared account view model to send a code. The observed
 * operation status then swaps the phone input panel for the code input panel. A code the view
 * model accepts is copied into the account data with notifications enabled, and an account update
 * is requested; a successful update returns to the account screen. Every way out goes through
 * goBackAction.
 */
package com.velmebex.activities.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.velmebex.R
import com.velmebex.activities.utils.base.BackPressAction
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.AccountViewModel
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.utils.utilities.OnClickListenerInterface
import com.velmebex.utils.utilities.invokeAlertDialogMessage
import net.rimoto.intlphoneinput.IntlPhoneInput

class ValidateSmsFragment : BaseFragment() {

    /**
     * Scoped to the activity, so its data and status are shared with the other fragments of that
     * activity and outlive this one.
     */
    private val accountViewModel: AccountViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hardware back press takes the same exit path as the toolbar icon.
        onBackPressAction(object : BackPressAction {
            override fun handleAction() {
                goBackAction()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_validate_sms, container, false)

        val title = getString(R.string.notification_verification_title)
        initActionBarNoMenuView(view, title, R.drawable.ic_back_action)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both setup calls look views up through requireView(), so they must run here, after
        // onCreateView has returned the view.
        setListener()
        setClickListener()
    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goBackAction()
    }

    /*- Listeners' functions*/
    private fun setListener() {
        val phoneNumber = requireView().findViewById<IntlPhoneInput>(R.id.phone_number)
        // The send button stays visible only while the entered number is valid; an invalid number
        // removes it from layout with GONE.
        phoneNumber.setOnValidityChange { _, newState ->
            if (newState)
                requireView().findViewById<Button>(R.id.btn_go_to_send_sms).visibility = View.VISIBLE
            else
                requireView().findViewById<Button>(R.id.btn_go_to_send_sms).visibility = View.GONE

        }

        accountViewModel.accountOperationStatus().observe(viewLifecycleOwner, Observer {
            // The loading indicator is hidden on every emission, before the null check, so any
            // status ends the spinner started by sendSmsCode or the validate button.
            accountViewModel.hideLoading()
            if (it == null) return@Observer

            when (it) {
                AccountOperationStatus.SMS_CODE_SENT -> {
                    // The number is read from the input when the status arrives, not when the code
                    // was requested.
                    requireView().findViewById<TextView>(R.id.tv_phone_number).text =
                        phoneNumber.number
                    requireView().findViewById<LinearLayout>(R.id.set_phone_data_input).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.set_sms_code_input).visibility =
                        View.VISIBLE

                }
                AccountOperationStatus.ACCOUNT_UPDATED -> {
                    goBackAction()
                }
                // A failed update is reported to the user as a missing connection.
                AccountOperationStatus.ERROR_UPDATING_ACCOUNT -> {
                    val title = getString(R.string.notification_verification_title)
                    val message = getString(R.string.non_connection)
                    invokeAlertDialogMessage(context!!, title, message, R.string.btn_ok)
                }
                AccountOperationStatus.ERROR_SMS_CODE_SEND -> {
                    val title = getString(R.string.error)
                    val message = getString(R.string.sms_no_valid_number)
                    invokeAlertDialogMessage(context!!, title, message, R.string.btn_ok)
                }
                else -> {
                }
            }
        })

    }

    /*- Buttons' listener*/
    private fun setClickListener() {
        requireView().findViewById<Button>(R.id.btn_go_to_send_sms).setOnClickListener {
            val title = getString(R.string.notification_verification_title)
            val message = getString(R.string.sms_permission)
            // The code is only requested after the user confirms this dialog.
            invokeAlertDialogMessage(context!!,
                title,
                message,
                R.string.btn_ok,
                object : OnClickListenerInterface {
                    override fun onClick() {
                        sendSmsCode()
                    }
                })
        }


        requireView().findViewById<Button>(R.id.btn_go_to_validate_code).setOnClickListener {
            // Only a code that isSmsCodeValid accepts leads to an update; otherwise an alert is
            // shown and the account data is left untouched.
            if (accountViewModel.isSmsCodeValid(requireView().findViewById<EditText>(R.id.et_sms_code).text.toString())) {
                accountViewModel.showLoading(fragmentManager!!)

                // Both phone fields receive the same number taken from the input.
                accountViewModel.accountData.phoneNumber =
                    requireView().findViewById<IntlPhoneInput>(R.id.phone_number).number
                accountViewModel.accountData.cellPhoneNumber =
                    requireView().findViewById<IntlPhoneInput>(R.id.phone_number).number
                accountViewModel.accountData.enableNotification = true
                // The result comes back through the status observer, where ACCOUNT_UPDATED
                // navigates away.
                accountViewModel.updateAccountData()

            } else {
                val title = getString(R.string.notification_verification_title)
                val message = getString(R.string.sms_verification_code_failed)
                invokeAlertDialogMessage(context!!, title, message, R.string.btn_ok)
            }

        }

    }

    fun sendSmsCode() {
        // The spinner is shown before the request and hidden by the observer once a status
        // arrives.
        accountViewModel.showLoading(fragmentManager!!)
        accountViewModel.sendSmsVerificationCode(requireView().findViewById<IntlPhoneInput>(R.id.phone_number).number)

    }

    private fun goBackAction() {
        // The activity-scoped status goes through initAccountOperationStatus before leaving, so a
        // status from this visit, such as ACCOUNT_UPDATED, is not handled as new the next time
        // this fragment observes it.
        accountViewModel.initAccountOperationStatus()
        goToNextFragment(R.id.action_AccountFragment)
    }

}
