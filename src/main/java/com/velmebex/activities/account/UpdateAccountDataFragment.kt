/*
 * Edits the first and last name stored in the account view model shared with the activity. The
 * fields are filled from accountData when the view is created. The toolbar done item writes the
 * edited text back into accountData, shows a loading indicator and asks the view model to update
 * the account. An observer of the operation status hides the loading. It then returns to the
 * account screen on success or shows an error dialog.
 */
package com.velmebex.activities.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.base.BackPressAction
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.AccountViewModel
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.utils.utilities.invokeAlertDialogMessage
import com.google.android.material.textfield.TextInputEditText

/**
 * Actualizar los datos de la cuentade del usuario.
 */
class UpdateAccountDataFragment : BaseFragment() {
    /**
     * Scoped to the activity, so accountData and the operation status are shared with the other
     * fragments of that activity.
     */
    private val accountViewModel: AccountViewModel by activityViewModels()

    /**
     * Inicializamos el listener de boton atras.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sends the system back button through the same goBackAction as the toolbar arrow.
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
            R.layout.fragment_update_account_data,
            container,
            false
        )

        val toolbarTitle = getString(R.string.account_title)

        // Inflates the done menu, whose item is handled in onOptionsItemSelected.
        initActionBarView(
            view = inflatedLayout,
            tittle = toolbarTitle,
            menu = R.menu.done_action_bar,
            navigationIcon = R.drawable.ic_back_action
        )

        return inflatedLayout
    }

    /**
     * Cargamos el nombre y el apellido, por defecto.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefills both fields with the stored values, so the user edits the current data instead
        // of starting empty.
        requireView().findViewById<TextInputEditText>(R.id.et_name)
            .setText(accountViewModel.accountData.name)

        requireView().findViewById<TextInputEditText>(R.id.et_last_name)
            .setText(accountViewModel.accountData.lastName)

        setListener()
    }

    /**
     * Flecha hacia atras del ActionBar.
     */
    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goBackAction()
    }

    /**
     * Positivo del ActionBar.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.btn_go_done_menu -> {
                accountViewModel.showLoading(fragmentManager!!)
                // accountData is changed in place before the request. updateAccountData takes no
                // arguments, so the edited names reach it only through this shared object.
                accountViewModel.accountData.name = requireView().findViewById<TextInputEditText>(R.id.et_name)
                    .text.toString()

                accountViewModel.accountData.lastName = requireView().findViewById<TextInputEditText>(R.id.et_last_name)
                    .text.toString()

                accountViewModel.updateAccountData()
                // Returning true marks the done item as handled; any other item returns false.
                true
            }
            else -> false
        }
    }

    /**
     * Listener de del estado de la actualizacion de los datos.
     */
    private fun setListener() {
        // Every emission hides the loading started by the done action; a null status does nothing
        // more.
        accountViewModel.accountOperationStatus().observe(viewLifecycleOwner, { status ->
            accountViewModel.hideLoading()

            status?.let {
                when (it) {
                    AccountOperationStatus.ACCOUNT_UPDATED -> {
                        goBackAction()
                    }
                    // On failure the dialog leaves the user on this screen with the edited text
                    // still in the fields.
                    AccountOperationStatus.ERROR_UPDATING_ACCOUNT -> {
                        invokeAlertDialogMessage(context = context!!,
                            title = getString(R.string.notification_verification_title),
                            message = getString(R.string.non_connection),
                            textPositiveText = R.string.btn_ok)
                    }
                    else -> {

                    }
                }
            }
        })
    }

    /**
     * Navega a la pantalla anterior.
     */
    private fun goBackAction() {
        // Resets the shared status first, so the account screen does not start from this screen's
        // last result.
        accountViewModel.initAccountOperationStatus()
        goToNextFragment(R.id.action_AccountFragment)
    }
}
