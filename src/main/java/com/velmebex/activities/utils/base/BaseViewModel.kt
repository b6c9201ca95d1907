/*
 * Gives every screen's view model a coroutine scope on the default dispatcher, plus shared helpers
 * that forward to an injected AuthorizationProvider, a MixPanelService and a single dialog
 * fragment that shows and hides loading indicators. Koin resolves the injected services lazily, on
 * first use. Coroutines launched here run under one SupervisorJob, so a failing child doesn't
 * cancel its siblings, and onCleared cancels them all when the view model is destroyed.
 */
package com.velmebex.activities.utils.base

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.velmebex.activities.utils.viewModel.AuthorizationProvider
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.services.MixPanelService
import com.velmebex.services.NotificationService
import com.velmebex.services.UserOperationService
import com.velmebex.utils.data.ApplicationDataUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.koin.core.KoinComponent
import org.koin.core.inject

open class BaseViewModel : ViewModel(), CoroutineScope, KoinComponent {

  /**
   * One instance per view model, shared by both show and hide pairs, so each hide call acts on
   * this same instance.
   */
  private val baseDialogFragment = BaseDialogFragment()
  private val authorizationProvider: AuthorizationProvider by inject()
  private val mixPanelService: MixPanelService by inject()

  internal val notificationService: NotificationService by inject()

  // Shared job so that onCleared cancels the coroutines launched in this scope
  private val job = SupervisorJob()

  /**
   * A getter, so each read builds a new context, but every one holds the same job, which is what
   * onCleared cancels.
   */
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Default + job

  override fun onCleared() {
    coroutineContext.cancel()
    super.onCleared()
  }

  open fun clearData() {
    authorizationProvider.clearUserData()
  }

  fun showLoading(fragmentManager: FragmentManager) {
    baseDialogFragment.showLoading(fragmentManager)
  }

  fun hideLoading() {
    baseDialogFragment.hideLoading()
  }

  fun showLoadingDevices(fragmentManager: FragmentManager) {
    baseDialogFragment.showLoadingDevices(fragmentManager)
  }

  fun hideLoadingDevices() {
    baseDialogFragment.hideLoadingDevices()
  }

  fun getUserOperation(): UserOperationService = authorizationProvider.userOperation

  suspend fun getCurrentToken(): String = authorizationProvider.getCurrentUserToken()

  /**
   * orEmpty turns a null error into an empty string, so callers never receive null.
   */
  fun getErrorResponse(): String = authorizationProvider.authErrorResponse().orEmpty()

  fun getErrorDescription(): String = authorizationProvider.authErrorDescription().orEmpty()

  fun accountOperationStatus(): MutableLiveData<AccountOperationStatus> =
    authorizationProvider.accountOperationStatus()

  fun initAccountOperationStatus() {
    authorizationProvider.iniAccountOperationStatus()
  }

  fun setLoginValues(email: String, password: String) {
    authorizationProvider.setAuthRequest(email, password)
  }

  fun applicationData(): ApplicationDataUtils = authorizationProvider.applicationData()

  fun getMixPanelNotifier(): MixPanelService = mixPanelService
}
