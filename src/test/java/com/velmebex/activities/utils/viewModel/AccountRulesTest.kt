/*
 * Checks the account rules with real calls to the test backend: the email, password, name and
 * login checks in StringUtils, then token expiry and renewal in ApplicationDataUtils and
 * AuthorizationProvider. The token test runs in order on one account. It stores tokens by hand,
 * signs in, forces the stored token to expire and expects a renewal through the credentials last
 * given to setAuthRequest. It then gives a wrong password and expects renewal to fail.
 */
package com.velmebex.activities.utils.viewModel

import com.velmebex.TestBackend
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.idleUntil
import com.velmebex.services.UserOperationService
import com.velmebex.services.model.request.AccountRequest
import com.velmebex.services.model.response.AuthenticationResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.stopApp
import com.velmebex.utils.config.networkingModule
import com.velmebex.utils.config.useCasesModule
import com.velmebex.utils.data.ApplicationDataUtils
import com.velmebex.utils.data.StringUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the account jobs rest on: input validation, token expiry and renewal. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    /**
     * JUnit runs stopApp after every test, whether the test passed or failed.
     */
    @After
    fun tearDown() = stopApp()

    @Test
    fun emailPasswordNameAndLoginRules() {
        // Email input is expected to be trimmed and lowercased before use.
        assertEquals("ann@example.com", StringUtils.formatEmailValue("  Ann@Example.COM "))
        assertTrue(StringUtils.isValidEmail("ann@example.com"))
        // Rejected in turn: empty, no at sign, nothing after the at sign, and a space inside the
        // local part.
        listOf("", "ann", "ann@", "ann b@example.com").forEach { assertFalse(it, StringUtils.isValidEmail(it)) }
        assertTrue(StringUtils.isValidPassword("abc123"))
        // Five characters is too short, and six spaces fail even though their length is six.
        listOf("abc12", "      ").forEach { assertFalse(it, StringUtils.isValidPassword(it)) }
        // Fifty-two characters with the spaces still pass, so the 50-character limit applies to
        // the trimmed name; 51 letters fail, and so does a blank name.
        assertTrue(StringUtils.isValidName(" " + "a".repeat(50) + " "))
        listOf("   ", "a".repeat(51)).forEach { assertFalse(it, StringUtils.isValidName(it)) }
        // For login the password only has to be non-empty, so "x" passes, while the email must
        // still be valid.
        assertTrue(StringUtils.isValidLogin("ann@example.com", "x"))
        assertFalse(StringUtils.isValidLogin("ann@example.com", ""))
        assertFalse(StringUtils.isValidLogin("ann", "secret12"))
    }

    @Test
    fun aTokenExpiresAMinuteEarlyAndIsRenewedWithTheLoginCredentials() {
        // The value is discarded; the access is kept so that TestBackend.server is initialized
        // before startKoin builds the modules.
        TestBackend.server
        startKoin { modules(listOf(useCasesModule, networkingModule)) }
        val data = ApplicationDataUtils(RuntimeEnvironment.getApplication())
        // Data with nothing stored yet counts as expired.
        assertTrue(data.isTokenExpired())
        // Expire values of 59 and 61 either side of a minute show the early cut-off: 59 already
        // counts as logged out, 61 as logged in.
        data.setAuthorizationValue(AuthenticationResponse(accessToken = "abc", expire = 59))
        assertEquals("Bearer abc", data.getBearerToken())
        assertFalse(data.isUserLogged())
        data.setAuthorizationValue(AuthenticationResponse(accessToken = "abc", expire = 61))
        assertTrue(data.isUserLogged())

        // The nanoTime suffix gives each run a new account on the shared backend.
        val email = "renew-${System.nanoTime()}@example.com"
        UserOperationService().sendUserAccount(AccountRequest(email, "secret12", "Ann"))
        val provider = AuthorizationProvider(RuntimeEnvironment.getApplication())
        provider.setAuthRequest(email, "secret12")
        // Sign-in completes asynchronously, so the test waits on the status value instead of
        // reading it at once.
        idleUntil { provider.accountOperationStatus().value == AccountOperationStatus.SING_IN_DONE }
        val first = data.getBearerToken()
        assertEquals(first, runBlocking { provider.getCurrentUserToken() })
        // The same access token is stored again with expire 0, so only the expiry changes and
        // getCurrentUserToken has to fetch a new token.
        data.setAuthorizationValue(AuthenticationResponse(accessToken = first.removePrefix("Bearer "), expire = 0))
        val renewed = runBlocking { provider.getCurrentUserToken() }
        assertNotEquals(first, renewed)
        assertTrue(data.isUserLogged())
        // The renewed token must be accepted by the server, not just differ from the old one.
        assertTrue(UserOperationService().getUserData(renewed) is UseCaseResponse.Success)

        provider.setAuthRequest(email, "wrong99")
        idleUntil { provider.accountOperationStatus().value == AccountOperationStatus.ERROR_SING_IN }
        // The description text comes from the server's error answer.
        assertEquals("The user name or password is incorrect.", provider.authErrorDescription())
        data.setAuthorizationValue(AuthenticationResponse(accessToken = "abc", expire = 0))
        // The wrong credentials were the last ones set, so renewing an expired token fails and an
        // empty string comes back.
        assertEquals("", runBlocking { provider.getCurrentUserToken() })
    }
}
