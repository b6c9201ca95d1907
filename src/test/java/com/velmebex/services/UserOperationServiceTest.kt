/*
 * Calls UserOperationService against the test backend to create an account and then log in with
 * the right and a wrong password. setUp initializes the backend object, starts Koin with the
 * use-case and networking modules and creates a new service for each test. stopApp runs after each
 * test.
 */
package com.velmebex.services

import com.velmebex.TestBackend
import com.velmebex.services.model.request.AccountRequest
import com.velmebex.services.model.request.AuthenticationRequest
import com.velmebex.services.model.response.AuthenticationResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.stopApp
import com.velmebex.utils.config.networkingModule
import com.velmebex.utils.config.useCasesModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserOperationServiceTest {

    private lateinit var service: UserOperationService

    @Before
    fun setUp() {
        // The value is discarded; the access initializes TestBackend.server before startKoin.
        TestBackend.server
        startKoin { modules(listOf(useCasesModule, networkingModule)) }
        service = UserOperationService()
    }

    @After
    fun tearDown() = stopApp()

    @Test
    fun loginAnswersATokenForTheRightPasswordAndTheServersMessageForAWrongOne() {
        // The nanoTime suffix keeps the account new on each run.
        val email = "login-${System.nanoTime()}@example.com"
        assertTrue(service.sendUserAccount(AccountRequest(email, "secret12", "Ann")) is UseCaseResponse.Success)

        val good = service.userAuthentication(AuthenticationRequest(email, "secret12"))
        val token = (good as UseCaseResponse.Success).data!!
        // The token type is compared in lowercase, so "Bearer" and "bearer" both pass.
        assertEquals("bearer", token.tokenType.lowercase())
        assertTrue(token.accessToken.isNotEmpty())

        val wrong = service.userAuthentication(AuthenticationRequest(email, "wrong123"))
        // A wrong password yields FailureMessage, not a generic failure, and its data carries the
        // server's error fields; "invalid_grant" is the OAuth 2 error code for bad credentials.
        val error = (wrong as UseCaseResponse.FailureMessage<AuthenticationResponse>).data
        assertEquals("invalid_grant", error.error)
        assertTrue(error.errorDescription.isNotEmpty())
    }
}
