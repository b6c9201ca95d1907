/*
 * Runs the email step of sign-up. The user types an address, and the Next button is enabled only
 * while the formatted text passes the email check. Pressing Next stores the formatted address in
 * the activity-scoped SignUpViewModel and moves to the name step. On view creation the text
 * watcher is attached before the stored email is written back, so that write also sets whether
 * Next starts enabled. Going back, or choosing the navigation item, returns to the start screen
 * and calls init on the sign-up model.
 */
package com.velmebex.activities.signup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.velmebex.activities.utils.viewModel.SignUpViewModel
import com.velmebex.activities.utils.viewModel.type.SignUpStatus
import com.velmebex.utils.data.StringUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class EmailStepFragment : BaseFragment() {

    /**
     * Scoped to the activity, so the email saved here stays readable by the other sign-up steps
     * and is restored when this fragment's view is rebuilt.
     */
    private val signUpViewModel : SignUpViewModel by activityViewModels()
    private val accountViewModel : AccountViewModel by activityViewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressAction(object : BackPressAction{
            override fun handleAction() {
                goToNextFragment(R.id.action_startFragment)
                signUpViewModel.init()
            }

        })
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_email_step, container, false).also {
            initSigUpActionBarView(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: setListeners must run before setArgumentsData, otherwise restoring the
        // email would not pass through the watcher and Next would keep its layout default.
        setListeners()
        setClickListeners()
        setArgumentsData()

    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goToNextFragment(R.id.action_startFragment)
        signUpViewModel.init()
    }

    /**
     * Both branches restore the stored email. Only INVALID_EMAIL puts the model's error message on
     * the layout; every other status clears it. The text is set before the error because setText
     * fires onTextChanged, which calls clearError and would wipe an error set first.
     */
    private fun setArgumentsData() = when(signUpViewModel.signUpError){
        SignUpStatus.INVALID_EMAIL -> {
            requireView().findViewById<TextInputEditText>(R.id.et_email).setText(signUpViewModel.userAccount.email)
            val layoutCard = requireView().findViewById<TextInputLayout>(R.id.signUp_et_email)
            setErrorMessage(layoutCard,signUpViewModel.signUpError.message)
        }else -> {
        requireView().findViewById<TextInputEditText>(R.id.et_email).setText(signUpViewModel.userAccount.email)
        val layoutCard = requireView().findViewById<TextInputLayout>(R.id.signUp_et_email)
        clearError(layoutCard)
    }

    }


    private fun setListeners(){
        val et_email = requireView().findViewById<TextInputEditText>(R.id.et_email)
        et_email?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Runs on every edit, including the setText from setArgumentsData. Validation uses the
            // same formatEmailValue result that the Next click stores, so the button's state
            // matches the value that will be saved.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //Clear errors!
                val layoutCard = requireView().findViewById<TextInputLayout>(R.id.signUp_et_email)
                clearError(layoutCard)

                //Enable Next button
                requireView().findViewById<Button>(R.id.btn_go_next)?.isEnabled = StringUtils.isValidEmail(
                    StringUtils.formatEmailValue(
                        s.toString()
                    )
                )

            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    private fun setClickListeners(){
      requireView().findViewById<Button>(R.id.btn_go_next)?.setOnClickListener {
          // The status is cleared before the email is saved, and the email is stored in its
          // formatted form rather than as the raw field text.
          signUpViewModel.clearSigUpStatus()
          signUpViewModel.setEmail(StringUtils.formatEmailValue(requireView().findViewById<TextInputEditText>(R.id.et_email).text.toString()))
          goToNextFragment(R.id.action_emailStepFragment_to_nameStepFragment)

      }

     requireView().findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
        // Both links open URLs taken from the account settings in an external viewer, once they
        // are available.
        val settings = accountViewModel.settingData ?: return@setOnClickListener
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse(settings.privateUrl))
        startActivity(browse)
      }
        // Works like the privacy link but opens termsUrl, and it is likewise ignored until
        // settingData is set.
        requireView().findViewById<TextView>(R.id.tv_terms_conditions).setOnClickListener {
            val settings = accountViewModel.settingData ?: return@setOnClickListener
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse(settings.termsUrl))
            startActivity(browse)
        }

    }



}
