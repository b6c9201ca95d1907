/*
 * Runs the login screen: it watches the email and password fields and enables the next button only
 * when StringUtils.isValidLogin accepts the formatted email and the raw password. Pressing the
 * button shows loading and hands both values to the activity-scoped view model. The outcome comes
 * back through accountOperationStatus, whose observer hides loading, then either puts errors on
 * both fields or registers the Firebase token and opens the map. Each watcher reads the other
 * field at change time, so the button state always reflects both inputs.
 */
package com.velmebex.activities.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.base.BaseViewModel
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.utils.data.StringUtils
import com.google.android.material.textfield.TextInputEditText

class LoginFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this instance and its status LiveData are shared with the
     * activity's other fragments; that is why leaving calls clearData.
     */
    private val loginViewModel: BaseViewModel by activityViewModels()

    /**
     * Fired by the back icon set in onCreateView; stored login data is cleared before returning to
     * the start destination so later screens see no stale values.
     */
    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        loginViewModel.clearData()
        goToNextFragment(R.id.action_startFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        val title = getString(R.string.login_title)
        initActionBarNoMenuView(view, title, R.drawable.ic_back_action)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached here rather than in onCreateView because their view? lookups
        // would find nothing before the view is returned.
        setListeners()
        setClickListeners()
    }

    private fun setListeners() {
        val emailInput = view?.findViewById<TextInputEditText>(R.id.et_email)
        emailInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            // The email goes through formatEmailValue exactly as on submit, so the enable check
            // judges the same string that gets sent.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                setButtonEnable(
                    StringUtils.formatEmailValue(text.toString()),
                    requireView().findViewById<TextInputEditText>(R.id.et_password).text.toString()
                )
            }
        })

        val passwordInput = view?.findViewById<TextInputEditText>(R.id.et_password)
        passwordInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                setButtonEnable(
                    StringUtils.formatEmailValue(requireView().findViewById<TextInputEditText>(R.id.et_email).text.toString()),
                    text.toString()
                )
            }
        })

        // Bound to viewLifecycleOwner so it stops with the view; hideLoading runs for every
        // emitted status, including ones the when below ignores.
        loginViewModel.accountOperationStatus().observe(viewLifecycleOwner, {
            loginViewModel.hideLoading()
            it?.apply {
                when (it) {
                    AccountOperationStatus.ERROR_SING_IN -> {
                        setErrorMessage(requireView().findViewById(R.id.login_et_email), loginViewModel.getErrorDescription())
                        // The password layout gets a single space rather than the description, so
                        // only the email field carries the error text.
                        setErrorMessage(requireView().findViewById(R.id.login_et_password), " ")
                    }
                    AccountOperationStatus.SING_IN_DONE -> {
                        // The token is registered before navigating, while this fragment's context
                        // is still attached.
                        loginViewModel.notificationService.registerFirebaseToken(context!!)
                        goToNextFragment(R.id.action_loginFragment_to_map_navigation)
                    }
                }
            }
        })
    }

    private fun setClickListeners() {
        view?.findViewById<Button>(R.id.login_btn_go_next)?.setOnClickListener {
            // Loading is shown before the values are set; only the status observer hides it again.
            loginViewModel.showLoading(fragmentManager!!)
            loginViewModel.setLoginValues(
                StringUtils.formatEmailValue(requireView().findViewById<TextInputEditText>(R.id.et_email).text.toString()),
                requireView().findViewById<TextInputEditText>(R.id.et_password).text.toString()
            )
        }
        requireView().findViewById<TextView>(R.id.tv_go_forgot_password).setOnClickListener {
            // The bundle carries "LOGIN" under the FORGOT_ORIGIN key to the forgot-password
            // destination.
            goToNextFragment(R.id.action_loginFragment_to_forgotPasswordFragment, bundleOf("FORGOT_ORIGIN" to "LOGIN"))
        }
    }

    /**
     * Recomputed on every keystroke in either field; until the first change, the button keeps the
     * enabled state given by the layout.
     */
    private fun setButtonEnable(email: String, password: String) {
        val button = view?.findViewById<Button>(R.id.login_btn_go_next)
        button?.isEnabled = StringUtils.isValidLogin(email, password)
    }
}
