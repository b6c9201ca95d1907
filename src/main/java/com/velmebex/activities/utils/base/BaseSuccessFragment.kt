/*
 * Shows a success screen configured entirely by its arguments: onViewCreated puts the string
 * resource named by SUCCESS_MESSAGE into the text view, then makes the button call
 * goToNextFragment with the NEXT_FRAGMENT id.
 */
package com.velmebex.activities.utils.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.velmebex.R

class BaseSuccessFragment : BaseFragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    return inflater.inflate(R.layout.fragment_success, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    getArgumentsAndSetViewValues()
    gotListenerToNextFragment()
  }

  private fun getArgumentsAndSetViewValues() {
    // Runs from onViewCreated because requireView throws until onCreateView has returned a view,
    // and absent arguments throw at the !!.
    val successMessage = arguments!!.getInt("SUCCESS_MESSAGE")
    val tv = requireView().findViewById<TextView>(R.id.tv_success_message)
    tv.text = getString(successMessage)
  }

  private fun gotListenerToNextFragment() {
    val nextAction = arguments!!.getInt("NEXT_FRAGMENT")
    val btn = requireView().findViewById<Button>(R.id.btn_go_next_fragment)
    btn.setOnClickListener { goToNextFragment(nextAction) }
  }
}
