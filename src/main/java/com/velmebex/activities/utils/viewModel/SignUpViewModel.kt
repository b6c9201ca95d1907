/*
 * Collects sign-up fields into a private AccountRequest through the setters, then
 * sendUserDataToServer submits it and turns the result into a SignUpStatus posted on signUpStatus.
 * Screens read the status, and signUpError for its message. init swaps in a new request and a new
 * LiveData object, so observers must attach after init to see later posts.
 */
package com.velmebex.activities.utils.viewModel

import androidx.lifecycle.MutableLiveData
import com.velmebex.activities.utils.base.BaseViewModel
import com.velmebex.activities.utils.viewModel.type.SignUpStatus
import com.velmebex.services.model.request.AccountRequest
import com.velmebex.services.model.response.AccountResponse
import com.velmebex.services.model.response.UseCaseResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent

class SignUpViewModel : BaseViewModel(), KoinComponent {

    private var accountRequest = AccountRequest()
    var signUpStatus: MutableLiveData<SignUpStatus> = MutableLiveData(SignUpStatus.INIT)
    val userAccount: AccountRequest get() = accountRequest


    val accountResponse: AccountResponse
        get() = AccountResponse(name = accountRequest.name, email = accountRequest.email)

    /**
     * The value is non-null because signUpStatus is created with INIT, but this throws if a null
     * was ever stored.
     */
    val signUpError: SignUpStatus get() = signUpStatus.value!!


    fun init() {
        accountRequest = AccountRequest()
        signUpStatus = MutableLiveData(SignUpStatus.INIT)
    }

    fun setEmail(email: String){
        accountRequest.email = email
    }

    fun setName(name: String){
        accountRequest.name = name
    }

    fun setPassword(password: String){
        accountRequest.password = password
    }

    /**
     * postValue applies the value on the main thread later, so a read straight after this may
     * still see the old status.
     */
    fun clearSigUpStatus() {
        signUpStatus.postValue(SignUpStatus.INIT)
    }

    /**
     * Reads the stored request, so setEmail and setPassword must be called first.
     */
    fun sendLoginRequest() {
        setLoginValues(userAccount.email, userAccount.password)
    }

    fun sendUserDataToServer() {
        launch {
            // The call runs on Dispatchers.IO, and the when branches run once it returns.
            when (val response = withContext(Dispatchers.IO) { getUserOperation().sendUserAccount(userAccount) }) {
                is UseCaseResponse.Success -> {
                    signUpStatus.postValue(SignUpStatus.OK)
                }
                is UseCaseResponse.Failure -> {
                    signUpStatus.postValue(SignUpStatus.NETWORK_ERROR)
                }
                is UseCaseResponse.FailureMessage -> {
                    // The message is stored on the shared enum constant before posting, so every
                    // reader of INVALID_EMAIL sees the latest text. Email errors take priority,
                    // only the first is kept, and if both lists are empty no status is posted.
                    if (response.data.modelState.emailErrors.isNotEmpty()) {
                        SignUpStatus.INVALID_EMAIL.message = response.data.modelState.emailErrors.first()
                        signUpStatus.postValue(SignUpStatus.INVALID_EMAIL)
                    } else if (response.data.modelState.passwordErrors.isNotEmpty()) {
                        SignUpStatus.INVALID_PASSWORD.message = response.data.modelState.passwordErrors.first()
                        signUpStatus.postValue(SignUpStatus.INVALID_PASSWORD)
                    }
                }
            }
        }
    }
}
