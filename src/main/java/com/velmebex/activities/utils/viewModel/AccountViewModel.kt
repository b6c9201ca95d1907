/*
 * Loads the signed-in user's account and the app settings into LiveData, and runs account actions:
 * password recovery and change, profile update, SMS code, clearing device location history and
 * sign-out. Each action launches a coroutine, makes its service call on Dispatchers.IO, and
 * reports the outcome by posting an AccountOperationStatus to accountOperationStatus(). Actions
 * that need a token end silently, posting nothing, when getCurrentToken() is null or empty.
 * Account data must be loaded before updateAccountData runs, and an SMS code must be sent before
 * isSmsCodeValid can return true.
 */
package com.velmebex.activities.utils.viewModel

import androidx.lifecycle.MutableLiveData
import com.velmebex.activities.utils.base.BaseViewModel
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.model.response.AccountResponse
import com.velmebex.services.model.response.SettingResponse
import com.velmebex.services.model.response.SmsVerificationResponse
import com.velmebex.services.model.response.UseCaseResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

open class AccountViewModel : BaseViewModel(), KoinComponent {

    internal val deviceOperationService: DeviceOperationService by inject()

    private var userAccountData = MutableLiveData<AccountResponse>()
    private var settingLiveData = MutableLiveData<SettingResponse>()

    /**
     * Holds the last successful SMS verification response; isSmsCodeValid compares against it, and
     * clearData resets it.
     */
    private var smsVerificationResponse = SmsVerificationResponse()

    /**
     * settingLiveData is not reset here, so settings survive a clear while account data and the
     * SMS code do not.
     */
    override fun clearData() {
        super.clearData()
        userAccountData = MutableLiveData()
        smsVerificationResponse = SmsVerificationResponse()
    }

    /**
     * Fetches only when nothing has been posted yet; a failed fetch posts an empty
     * AccountResponse, which is non-null, so later calls do not retry.
     */
    fun findUserDetail() {
        if (userAccountData.value == null) findUserData()
    }

    /**
     * Throws NullPointerException while no value is set; postValue applies on the main thread
     * later, so reading right after findUserData can still throw.
     */
    val accountData: AccountResponse get() {
        return userAccountData.value!!
    }

    val observerUserData: MutableLiveData<AccountResponse> get() {
        return this.userAccountData
    }

    val settingData: SettingResponse? get() {
        return this.settingLiveData.value
    }

    /**
     * False until sendSmsVerificationCode has stored a response whose code equals the given one.
     */
    fun isSmsCodeValid(code: String): Boolean {
        return code.isNotEmpty() && smsVerificationResponse.code == code
    }

    fun findUserData() {
        launch {

            val token = getCurrentToken()

            if (token.isNullOrEmpty()) return@launch

            val response = withContext(Dispatchers.IO) { getUserOperation().getUserData(token) }

            // Failure posts an empty AccountResponse so observers still receive a value; any other
            // non-Success response posts nothing.
            if (response is UseCaseResponse.Failure) {
                userAccountData.postValue(AccountResponse())
            } else if (response is UseCaseResponse.Success) {
                userAccountData.postValue(response.data)
            }
        }
    }

    fun recoverPassword(email: String) {
        launch {

            val response =
                withContext(Dispatchers.IO) { getUserOperation().recoverPassword(email) }

            // Failure is treated as a network problem, while FailureMessage is read as an unknown
            // email address.
            if (response is UseCaseResponse.Failure) {
                accountOperationStatus().postValue(AccountOperationStatus.NETWORK_ERROR)
            } else if (response is UseCaseResponse.FailureMessage) {
                accountOperationStatus().postValue(AccountOperationStatus.EMAIL_DOES_NOT_EXIST)
            } else if (response is UseCaseResponse.Success) {
                accountOperationStatus().postValue(AccountOperationStatus.EMAIL_SENT)
            }
        }
    }

    fun updatePassword(
        password: String,
        confirmPassword: String
    ) {
        launch {

            val token = getCurrentToken()

            if (token.isNullOrEmpty()) return@launch

            val response = withContext(Dispatchers.IO) { getUserOperation().updatePassword(token,
                password,
                confirmPassword) }

            if (response is UseCaseResponse.Failure) {
                accountOperationStatus().postValue(AccountOperationStatus.ERROR_UPDATING_PASSWORD)
            } else if (response is UseCaseResponse.Success) {
                accountOperationStatus().postValue(AccountOperationStatus.PASSWORD_UPDATED)
            }
        }
    }

    fun updateAccountData() {
        launch {

            val token = getCurrentToken()

            if (token.isNullOrEmpty()) return@launch

            // The fields are read from accountData inside the IO block, so this throws if the user
            // data was never loaded.
            val response = withContext(Dispatchers.IO) {
                getUserOperation().updateAccountData(
                    token,
                    accountData.name,
                    accountData.lastName,
                    accountData.phoneNumber,
                    accountData.cellPhoneNumber,
                    accountData.enableNotification)
            }

            // Any non-Success result, including failure variants, is reported as an update error.
            if (response is UseCaseResponse.Success) {
                accountOperationStatus().postValue(AccountOperationStatus.ACCOUNT_UPDATED)
            } else accountOperationStatus().postValue(AccountOperationStatus.ERROR_UPDATING_ACCOUNT)
        }
    }

    fun sendSmsVerificationCode(phone: String) {
        launch {

            val token = getCurrentToken()

            if (token.isNullOrEmpty()) return@launch

            val response = withContext(Dispatchers.IO) {
                getUserOperation().sendSmsVerificationCode(token, phone)
            }

            if (response is UseCaseResponse.Success) {
                smsVerificationResponse = response.data!!
                accountOperationStatus().postValue(AccountOperationStatus.SMS_CODE_SENT)
            } else accountOperationStatus().postValue(AccountOperationStatus.ERROR_SMS_CODE_SEND)

        }
    }

    fun clearLocationHistory() {
        launch {

            val token = getCurrentToken()

            if (token.isNullOrEmpty()) return@launch

            // The device list is fetched first; if that fails, no history is cleared and the error
            // status is posted.
            val responseDevice = withContext(Dispatchers.IO) { deviceOperationService.getByUser(token) }

            if (responseDevice is UseCaseResponse.Success) {

                // Done only when every device's history was cleared.
                val cleared = responseDevice.data.orEmpty().map { device ->
                    deviceOperationService.clearLocationHistory(token, device.id)
                }.all { it is UseCaseResponse.Success }

                if (cleared) accountOperationStatus().postValue(AccountOperationStatus.CLEAN_LOCATION_HISTORY_DONE)
                else accountOperationStatus().postValue(AccountOperationStatus.ERROR_CLEAN_LOCATION_HISTORY)

            } else accountOperationStatus().postValue(AccountOperationStatus.ERROR_CLEAN_LOCATION_HISTORY)
        }
    }

    fun singOut() {
        launch {

            val token = getCurrentToken()

            if (token.isNullOrEmpty()) return@launch

            val response =
                withContext(Dispatchers.IO) { getUserOperation().singOut(token) }

            // Only Success counts as signed out; every other result posts ERROR_SING_OUT.
            if (response is UseCaseResponse.Success) {
                accountOperationStatus().postValue(AccountOperationStatus.SING_OUT_DONE)
            } else accountOperationStatus().postValue(AccountOperationStatus.ERROR_SING_OUT)
        }
    }

    fun findSettingData() {
        launch {

            // Unlike the other actions, settings are fetched without a token, so this runs even
            // when no user is signed in.
            val response = withContext(Dispatchers.IO) { getUserOperation().getSettings() }

            if (response is UseCaseResponse.Failure) {
                settingLiveData.postValue(SettingResponse())
            } else if (response is UseCaseResponse.Success) {
                settingLiveData.postValue(response.data)
            }
        }
    }
}
