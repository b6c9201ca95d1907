/*
 * Lets the user request a password recovery email for the address typed in the email field. While
 * the user types, the next button is enabled only if the formatted text passes email validation.
 * Clicking the button shows a loading indicator and passes the formatted email to the
 * activity-scoped account view model. An observer of that view model's operation status hides the
 * loading and opens a dialog for each outcome. Both the system back button and the toolbar arrow
 * reset the status and pick the previous screen from the "FORGOT_ORIGIN" argument.
 */
package com.velmebex.activities.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.base.BackPressAction
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.AccountViewModel
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.utils.data.StringUtils
import com.velmebex.utils.utilities.OnClickListenerInterface
import com.velmebex.utils.utilities.invokeAlertDialogMessage
import com.google.android.material.textfield.TextInputEditText

/**
 * Fragmento que abarca la logica de recuperacion de password.
 */
class ForgotPasswordFragment : BaseFragment() {

    /**
     * Objeto necesario para la comunicacion con el ViewModel.
     */
    private val accountViewModel: AccountViewModel by activityViewModels()

    /**
     * Inicializa el listener de boton atras.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers a back handler, so the system back button takes the same path as the toolbar
        // arrow.
        onBackPressAction(object : BackPressAction {
            override fun handleAction() = goBackAction()
        })
    }

    /**
     * Se esta creando la vista. Se inicializa el ActionBar
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val inflatedLayout = inflater.inflate(
            R.layout.fragment_forgot_password,
            container,
            false
        )

        val toolbarTitle = getString(R.string.forgot_password_title)

        // Uses the toolbar variant without a menu, so this screen has only the back navigation
        // icon.
        initActionBarNoMenuView(view = inflatedLayout,
            tittle = toolbarTitle, navigationIcon = R.drawable.ic_back_action)

        return inflatedLayout
    }

    /**
     * Inicializa los listeners de la vista.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListeners()
        setClickListeners()
    }

    /**
     * Listener retroceder del ActionBar.
     */
    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goBackAction()
    }

    /**
     * Inicializa los listeners relacionados al negocio de recuperar password.
     */
    private fun setListeners() {
        requireView().findViewById<TextInputEditText>(R.id.et_email)?.addTextChangedListener(
            object : TextWatcher {
                // Runs on every edit and recomputes the button state from the current text, so the
                // button turns off again as soon as the input stops being a valid email.
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView()
                        .findViewById<Button>(R.id.btn_go_next_forgot_password).isEnabled =
                        StringUtils.isValidEmail(email = StringUtils.formatEmailValue(text.toString()))
                }

                // Only onTextChanged drives the button state; the other two callbacks do nothing.
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int,
                                               after: Int) {}
            })

        // Bound to viewLifecycleOwner, so the observer goes away with this fragment's view. The
        // loading is hidden on every emission, including null, before the status is checked.
        accountViewModel.accountOperationStatus().observe(viewLifecycleOwner, { status ->
            accountViewModel.hideLoading()

            status?.let {
                when (it) {
                    // On success, pressing OK in the dialog takes the same path as back and leaves
                    // this screen.
                    AccountOperationStatus.EMAIL_SENT -> {
                        invokeAlertDialogMessage(context = context!!, title = getString(R.string.success),
                            message = getString(R.string.forgot_password_email_sent),
                            textPositiveText = R.string.btn_ok,
                            clickListener = object : OnClickListenerInterface {
                                override fun onClick() {
                                    goBackAction()
                                }
                            })
                    }
                    // The positive button offers account creation and opens the sign-up flow. The
                    // negative button has no listener here, so it only closes the dialog and the
                    // user stays on this screen.
                    AccountOperationStatus.EMAIL_DOES_NOT_EXIST -> {
                        invokeAlertDialogMessage(context = context!!,
                            title = getString(R.string.error),
                            message = getString(R.string.forgot_password_error),
                            textPositiveText = R.string.forgot_password_action_new_account,
                            clickListener = object : OnClickListenerInterface {
                                override fun onClick() {
                                    goToNextFragment(R.id.action_sigUpNavigation)
                                }
                            }, textNegativeText = R.string.btn_try)
                    }
                    // A connection failure only shows a message, so the user can try again from
                    // this screen.
                    AccountOperationStatus.NETWORK_ERROR -> {
                        invokeAlertDialogMessage(context = context!!, title = getString(R.string.error),
                            message = getString(R.string.non_connection), textPositiveText = R.string.btn_ok)
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Lanza la recuperacion de password con el email introducido.
     */
    private fun setClickListeners() {
        requireView().findViewById<Button>(R.id.btn_go_next_forgot_password)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Loading is shown before the request and is hidden only when the observer
                    // receives a status.
                    accountViewModel.showLoading(fragmentManager!!)
                    // Applies the same formatting used for validation, so the value sent matches
                    // the one that enabled the button.
                    accountViewModel.recoverPassword(StringUtils.formatEmailValue(
                        requireView().findViewById<TextInputEditText>(R.id.et_email)
                        .text.toString()))
                }
            })
    }

    /**
     * Navega a la pantalla anterior.
     */
    private fun goBackAction() {
        // Resets the shared status before navigating, because the view model outlives this
        // fragment and the next screen observes the same status.
        accountViewModel.initAccountOperationStatus()
        // "START" returns to the start screen; any other origin value returns to login.
        when (getArgumentAction()) {
            "START" -> goToNextFragment(R.id.action_startFragment)
            else -> goToNextFragment(R.id.action_LoginFragment)
        }
    }

    /**
     * Obtenemos el argumento pasado por parametro.
     */
    private fun getArgumentAction(): String {
        // Both the arguments bundle and the "FORGOT_ORIGIN" key must be present for this to return
        // a value.
        return arguments!!.getString("FORGOT_ORIGIN")!!
    }
}
