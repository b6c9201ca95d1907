/*
 * Collects the sign-up password, keeps the submit button enabled only while the typed text passes
 * StringUtils.isValidPassword, and submits the account through the activity-scoped
 * SignUpViewModel. onViewCreated wires the text watcher and the status observer first, then the
 * submit click, and only then restores any stored password. Each SignUpStatus the observer
 * receives first hides the loading indicator, then either returns to the email step, shows the
 * error on the password field, completes sign-up and moves on to device registration, or shows a
 * connectivity alert.
 */
package com.velmebex.activities.signup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.velmebex.R
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.SignUpViewModel
import com.velmebex.activities.utils.viewModel.type.SignUpStatus
import com.velmebex.services.MixPanelEvent
import com.velmebex.utils.data.StringUtils
import com.velmebex.utils.utilities.invokeAlertDialogMessage
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class PasswordStepFragment : BaseFragment() {

    /**
     * Scoped to the hosting activity, so fragments of that activity share one instance and a
     * password stored here is still there after navigating back from the email step.
     */
    private val signUpViewModel: SignUpViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password_step, container, false).also {
            initSigUpActionBarView(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListeners()
        setClickListeners()
        // Runs after setListeners so that setText fires the watcher and the submit button's
        // enabled state matches the restored password.
        setArgumentsData()

    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        // Going back from this step leads to the name step.
        goToNextFragment(R.id.action_nameFragment)
    }

    private fun setArgumentsData() {
        // An empty password leaves the field blank.
        if (signUpViewModel.userAccount.password.isNotEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.et_password).setText(signUpViewModel.userAccount.password)
        }
    }

    private fun setListeners() {
        requireView().findViewById<TextInputEditText>(R.id.et_password)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<Button>(R.id.btn_go_done)?.apply {
                    // Recomputed on every edit, so the button turns off as soon as the text stops
                    // passing the check.
                    isEnabled = StringUtils.isValidPassword(s.toString())
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        signUpViewModel.signUpStatus.observe(viewLifecycleOwner, object : Observer<SignUpStatus> {
            override fun onChanged(t: SignUpStatus?) {
                // Called for every emission, including null, to close the indicator opened by the
                // submit click.
                signUpViewModel.hideLoading()

                t?.let {

                    when (t) {

                        // The server rejected the email, so the user is sent back to that step to
                        // change it.
                        SignUpStatus.INVALID_EMAIL -> {
                            goToNextFragment(R.id.action_passwordStepFragment_to_emailStepFragment)
                        }

                        SignUpStatus.INVALID_PASSWORD -> {
                            // Refills the field with the submitted password before the error is
                            // attached to its layout.
                            requireView().findViewById<TextInputEditText>(R.id.et_password).setText(signUpViewModel.userAccount.password)
                            requireView().findViewById<TextInputLayout>(R.id.signUp_et_password).apply {
                                setErrorMessage(this, signUpViewModel.signUpError.message)
                            }
                        }

                        SignUpStatus.OK -> {
                            // On success, the sign-up event is reported, the login request is
                            // sent, the flag is set and the view model is reset, all before
                            // leaving for device registration.
                            signUpViewModel.getMixPanelNotifier().sendEventToMixPanel(MixPanelEvent.SIGN_UP,signUpViewModel.accountResponse)
                            signUpViewModel.sendLoginRequest()
                            signUpViewModel.applicationData().isNewOnMAp = true
                            signUpViewModel.init()
                            goToNextFragment(R.id.action_passwordStepFragment_to_register_device_navigation)
                        }

                        SignUpStatus.NETWORK_ERROR -> {
                            invokeAlertDialogMessage(
                                context!!,
                                getString(R.string.error),
                                getString(R.string.non_connection),
                                R.string.btn_ok
                            )
                        }

                        else -> {}
                    }
                }
            }
        })
    }

    private fun setClickListeners() {
        requireView().findViewById<Button>(R.id.btn_go_done)?.setOnClickListener {
           // The password is stored before sendUserDataToServer so that the request carries the
           // current text, and the loading indicator opens right after sending.
           signUpViewModel.setPassword(requireView().findViewById<TextInputEditText>(R.id.et_password).text.toString())
            signUpViewModel.sendUserDataToServer()
            signUpViewModel.showLoading(fragmentManager!!)
        }
    }

}
