/*
 * Runs the name step of sign-up. Next is enabled only while the typed text passes
 * StringUtils.isValidName. Pressing Next saves the raw field text in the activity-scoped
 * SignUpViewModel and moves to the password step. Listeners are attached before a stored name is
 * written back, so that restore also decides whether Next starts enabled. The navigation item
 * returns to the email step without calling init, so values already entered stay in the shared
 * model.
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
import com.velmebex.R
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.SignUpViewModel
import com.velmebex.utils.data.StringUtils
import com.google.android.material.textfield.TextInputEditText

class NameStepFragment : BaseFragment() {

    private val signUpViewModel : SignUpViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_name_step, container, false).also {
           initSigUpActionBarView(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        setClickListeners()
        setArgumentsData()
    }

    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goToNextFragment(R.id.action_emailFragment)
    }

    private fun setArgumentsData(){
      // An empty name leaves the field untouched.
      if(signUpViewModel.userAccount.name.isNotEmpty())  requireView().findViewById<TextInputEditText>(R.id.et_name).setText(signUpViewModel.userAccount.name)
    }

    private fun setListeners(){
        val et_name = requireView().findViewById<TextInputEditText>(R.id.et_name)
        et_name?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The name is checked exactly as typed, with no formatting step. The click handler
                // saves that same unformatted text, unlike the email step, which formats the
                // address before both checking and saving it.
                requireView().findViewById<Button>(R.id.btn_go_next)?.isEnabled = StringUtils.isValidName(s.toString())

            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    private fun setClickListeners(){
       requireView().findViewById<Button>(R.id.btn_go_next)?.setOnClickListener {
            signUpViewModel.setName(requireView().findViewById<TextInputEditText>(R.id.et_name).text.toString())
            goToNextFragment(R.id.action_nameStepFragment_to_passwordStepFragment)

        }
    }

}
