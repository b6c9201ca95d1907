/*
 * Robolectric tests that drive MainActivity through login, three-step sign up, password recovery,
 * account editing and sign out, against the shared TestBackend server or, in one test, a
 * BackendServer of its own. The extension helpers look up views by id inside the current fragment,
 * so every step first waits for the expected screen with waitForScreen. The alert helper waits for
 * the newest showing AlertDialog, answers or dismisses it and clears Robolectric's dialog record.
 * The API address comes from a system property. Tests that point it elsewhere must read sharedUrl
 * first, because tearDown writes sharedUrl back after stopping the app and any server the test
 * started.
 */
package com.velmebex.activities

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.velmebex.R
import com.velmebex.TestBackend
import com.velmebex.activities.account.AccountFragment
import com.velmebex.activities.account.ForgotPasswordFragment
import com.velmebex.activities.account.UpdateAccountDataFragment
import com.velmebex.activities.account.ValidateSmsFragment
import com.velmebex.activities.device.registration.StartRegistrationFragment
import com.velmebex.activities.login.LoginFragment
import com.velmebex.activities.map.MapDeviceMakerFragment
import com.velmebex.activities.signup.EmailStepFragment
import com.velmebex.activities.signup.NameStepFragment
import com.velmebex.activities.signup.PasswordStepFragment
import com.velmebex.activities.utils.base.BaseViewModel
import com.velmebex.activities.utils.base.dialog.LoadingDialog
import com.velmebex.activities.utils.viewModel.type.AccountOperationStatus
import com.velmebex.activities.utils.viewModel.type.MenuType
import com.velmebex.backend.BackendServer
import com.velmebex.backend.Device
import com.velmebex.idleUntil
import com.velmebex.services.DeviceOperationService
import com.velmebex.services.UserOperationService
import com.velmebex.services.model.response.AccountResponse
import com.velmebex.services.model.response.LocationPointsResponse
import com.velmebex.services.model.response.UseCaseResponse
import com.velmebex.startLoggedIn
import com.velmebex.stopApp
import com.velmebex.utils.config.NetworkConnectionManager.API_URL_PROPERTY
import com.velmebex.utils.data.ApplicationDataUtils
import com.velmebex.utils.data.DistanceUtils
import com.velmebex.waitForScreen
import java.net.ServerSocket
import java.util.Date
import net.rimoto.intlphoneinput.IntlPhoneInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The account jobs, run from MainActivity against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * TestBackend.server is evaluated before the property is read, so whatever its set-up does
     * comes first. Being lazy, the value is fixed by the first read, which is why redirecting
     * tests touch it before changing the property.
     */
    private val sharedUrl by lazy { TestBackend.server.let { System.getProperty(API_URL_PROPERTY) } }
    /**
     * These are getters, not stored values, so each use of data builds a new ApplicationDataUtils
     * over the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val data get() = ApplicationDataUtils(app)

    /**
     * Set only by the test that needs an isolated backend; tearDown stops it when it is non-null.
     */
    private var own: BackendServer? = null

    @After
    fun tearDown() {
        // The app is stopped before its server goes away and before the address changes back, so
        // no late request from this test reaches the next test's backend.
        stopApp()
        own?.stop()
        System.setProperty(API_URL_PROPERTY, sharedUrl)
    }

    /**
     * These helpers search only the fragment's own view, so they throw if the fragment has no view
     * yet; error yields null while the TextInputLayout shows no error.
     */
    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun Fragment.error(id: Int) = requireView().findViewById<TextInputLayout>(id).error?.toString()

    private fun Fragment.toolbarBack() {
        // The toolbar's navigation icon is its only ImageButton child here, so the first
        // ImageButton is tapped; first throws if the toolbar has none.
        val toolbar = requireView().findViewById<Toolbar>(R.id.simple_toolbar_action_bar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }

    /**
     * This runs the done menu item's action, as a tap on it would, without a rendered menu view.
     */
    private fun Fragment.done() =
        requireView().findViewById<Toolbar>(R.id.simple_toolbar_action_bar).menu.performIdentifierAction(R.id.btn_go_done_menu, 0)

    /** The alert shown last, once it is showing; [answer] taps its positive button. */
    private fun alert(answer: Boolean = false): String {
        // Dismissed dialogs stay in the shown list, so only the last one still showing counts.
        fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }
        idleUntil { shown() != null }
        val dialog = shown()!!
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // Without answer the dialog is dismissed, not cancelled or declined, so no button listener
        // runs.
        if (answer) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() else dialog.dismiss()
        // Clearing the record keeps a later call from matching this dialog or an older one.
        ShadowDialog.reset()
        return message
    }

    /**
     * nanoTime gives a distinct address on each call, so sign ups never collide with accounts
     * already on the shared backend.
     */
    private fun newEmail() = "acct-${System.nanoTime()}@example.com"

    /** The app started logged out, for a user the backend knows; answers that user's email. */
    private fun startLoggedOut(): Pair<MainActivity, String> {
        var email = ""
        // The block reads the stored email before clearing the data, so the app ends up logged out
        // while the backend still has that account.
        val main = startLoggedIn(emptyList()) { email = data.getEmail()!!; data.clearData() }
        return main to email
    }

    private fun MainActivity.drawer(item: MenuType) {
        val list = waitForScreen<MapDeviceMakerFragment>().requireView().findViewById<ListView>(R.id.menu_list_view)
        // The item listener is attached after the list is shown, so a click before that would be
        // lost.
        idleUntil { list.onItemClickListener != null }
        // The row position is MenuType's ordinal, so the drawer rows must follow the enum's
        // declaration order.
        list.performItemClick(null, item.ordinal, 0)
    }

    @Test
    fun storedTokenOrStoredCredentialsOpenTheMapWithoutLogin() {
        // The first run logs in and stores a token; stopping the app keeps that stored data for
        // the second run.
        startLoggedIn(emptyList()).waitForScreen<MapDeviceMakerFragment>()
        stopApp()

        val main = startLoggedIn(emptyList()) { _ ->
            val email = data.getEmail()!!
            data.clearData()
            // Only email and password are left stored, so reaching the map this time depends on
            // logging in with the stored credentials.
            data.setLoggingValue(email, "secret12")
        }
        main.waitForScreen<MapDeviceMakerFragment>()
        idleUntil { data.isUserLogged() }
    }

    @Test
    fun signUpInThreeStepsShowsTheServersRejectionsThenLogsInAndOpensDeviceRegistration() {
        val (main, taken) = startLoggedOut()
        val email = newEmail()
        main.waitForScreen<StartupFragment>().click(R.id.btn_signup_action)
        main.waitForScreen<EmailStepFragment>().type(R.id.et_email, "not-an-email")
        // An address that does not parse keeps Next disabled before any request is made.
        assertFalse(main.waitForScreen<EmailStepFragment>().requireView().findViewById<Button>(R.id.btn_go_next).isEnabled)
        // Both values are rejected: the email is taken and "secret" has no digit. The email
        // rejection sends the flow back to the first step.
        main.signUpSteps(taken, "secret")

        var step: Fragment = main.waitForScreen<EmailStepFragment>()
        assertEquals("Email '$taken' is already taken.", step.error(R.id.signUp_et_email))
        step.type(R.id.et_email, email)
        step.click(R.id.btn_go_next)
        step = main.waitForScreen<NameStepFragment>()
        // The name typed earlier is still there when the flow comes back through this step.
        assertEquals("Ann", step.text(R.id.et_name))
        step.click(R.id.btn_go_next)
        step = main.waitForScreen<PasswordStepFragment>()
        step.click(R.id.btn_go_done)
        // The password error appears only after the server answers, so it is awaited rather than
        // read at once.
        idleUntil { step.error(R.id.signUp_et_password) != null }
        assertEquals("Passwords must have at least one digit ('0'-'9').", step.error(R.id.signUp_et_password))

        step.type(R.id.et_password, "secret12")
        step.click(R.id.btn_go_done)
        // A finished sign up opens device registration rather than the map.
        main.waitForScreen<StartRegistrationFragment>()
        idleUntil { data.isUserLogged() && data.getEmail() == email }
        assertTrue(data.isNewOnMAp)
        // Analytics events are read from the Mixpanel SQLite store, so this waits until a sign-up
        // event naming the new address has been written.
        idleUntil { mixpanelEvents().any { it.contains("SIGN_UP") && it.contains(email) } }
    }

    /**
     * Each step waits for its own screen before typing, so this can follow a redirect back to the
     * email step.
     */
    private fun MainActivity.signUpSteps(email: String, password: String) {
        waitForScreen<EmailStepFragment>().apply { type(R.id.et_email, email); click(R.id.btn_go_next) }
        waitForScreen<NameStepFragment>().apply { type(R.id.et_name, "Ann"); click(R.id.btn_go_next) }
        waitForScreen<PasswordStepFragment>().apply { type(R.id.et_password, password); click(R.id.btn_go_done) }
    }

    private fun mixpanelEvents(): List<String> {
        val file = app.getDatabasePath("mixpanel")
        // No database file yet means no events.
        if (!file.exists()) return emptyList()
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            runCatching {
                // Rows are read until moveToNext fails. A row whose data is null also ends the
                // list, because generateSequence stops at the first null. A failed query, for
                // example with no events table yet, yields an empty list.
                db.rawQuery("SELECT data FROM events", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            }.getOrDefault(emptyList())
        }
    }

    @Test
    fun logInShowsTheServersMessageForAWrongPasswordAndOpensTheMapForTheRightOne() {
        val (main, email) = startLoggedOut()
        main.waitForScreen<StartupFragment>().click(R.id.btn_go_login)
        val login = main.waitForScreen<LoginFragment>()
        val next = login.requireView().findViewById<Button>(R.id.login_btn_go_next)
        // Spaces and upper case are typed on purpose; the last assertion shows the stored email is
        // the original lower-case address.
        login.type(R.id.et_email, " ${email.uppercase()} ")
        // Next stays disabled until both fields have text.
        assertFalse(next.isEnabled)
        login.type(R.id.et_password, "wrong99")
        assertTrue(next.isEnabled)
        next.performClick()
        // The server's message is shown under the email field, not the password field.
        idleUntil { login.error(R.id.login_et_email) != null }
        assertEquals("The user name or password is incorrect.", login.error(R.id.login_et_email))

        login.type(R.id.et_password, "secret12")
        next.performClick()
        main.waitForScreen<MapDeviceMakerFragment>()
        assertTrue(data.isUserLogged())
        assertEquals(email, data.getEmail())
    }

    @Test
    fun forgotPasswordSendsTheMailFromLoginAndOffersSignUpForAnUnknownEmailFromStart() {
        val (main, email) = startLoggedOut()
        main.waitForScreen<StartupFragment>().click(R.id.btn_go_login)
        main.waitForScreen<LoginFragment>().click(R.id.tv_go_forgot_password)
        var forgot: Fragment = main.waitForScreen<ForgotPasswordFragment>()
        // The upper-cased address still reaches the server's recovery list in its stored
        // lower-case form.
        forgot.type(R.id.et_email, email.uppercase())
        forgot.click(R.id.btn_go_next_forgot_password)
        // Confirming the sent-mail alert returns to the login screen.
        assertEquals(app.getString(R.string.forgot_password_email_sent), alert(answer = true))
        assertTrue(email in TestBackend.server.passwordRecoveryRequests())
        main.waitForScreen<LoginFragment>().toolbarBack()

        // This recovery path starts from the start screen rather than from login.
        main.waitForScreen<StartupFragment>().click(R.id.go_forgot_password)
        forgot = main.waitForScreen<ForgotPasswordFragment>()
        forgot.type(R.id.et_email, newEmail())
        forgot.click(R.id.btn_go_next_forgot_password)
        // For an address the server does not know, confirming the error alert leads into sign up
        // at the email step.
        assertEquals(app.getString(R.string.forgot_password_error), alert(answer = true))
        main.waitForScreen<EmailStepFragment>()
    }

    @Test
    fun withoutTheServerLogInClosesItsLoaderAndSignUpAndForgotPasswordShowTheNoConnectionDialog() {
        // Read before the property changes, so tearDown restores the shared address rather than
        // this dead one.
        sharedUrl
        // The socket is bound to a free port and closed at once, so nothing listens there and
        // connections are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(API_URL_PROPERTY, "http://localhost:$closedPort/")
        // The activity is built directly, with no login set-up, so it opens on the start screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.waitForScreen<StartupFragment>().click(R.id.btn_go_login)
        val login = main.waitForScreen<LoginFragment>()
        login.type(R.id.et_email, newEmail())
        login.type(R.id.et_password, "secret12")
        login.click(R.id.login_btn_go_next)
        // BaseViewModel is scoped to the activity, so this is the same instance the login screen
        // reports its status to.
        val status = ViewModelProvider(main).get(BaseViewModel::class.java).accountOperationStatus()
        idleUntil { status.value == AccountOperationStatus.NETWORK_ERROR }
        // After a network failure the loading dialog must be closed, not left over the login form.
        assertTrue(login.parentFragmentManager.fragments.none { it is LoadingDialog })
        login.toolbarBack()

        main.waitForScreen<StartupFragment>().click(R.id.go_forgot_password)
        val forgot = main.waitForScreen<ForgotPasswordFragment>()
        forgot.type(R.id.et_email, newEmail())
        forgot.click(R.id.btn_go_next_forgot_password)
        // The no-connection alert is only dismissed, which leaves the recovery screen open for the
        // back tap.
        assertEquals(app.getString(R.string.non_connection), alert())
        forgot.toolbarBack()

        main.waitForScreen<StartupFragment>().click(R.id.btn_signup_action)
        main.signUpSteps(newEmail(), "secret12")
        // Sign up reaches the server only at the password step, so the alert appears after all
        // three steps.
        assertEquals(app.getString(R.string.non_connection), alert())
    }

    @Test
    fun accountScreenShowsAndEditsTheAccount() {
        // A backend of its own: clearing the location history must not empty the shared one.
        val server = BackendServer(port = 0).also { sharedUrl; own = it; it.start() }
        System.setProperty(API_URL_PROPERTY, server.baseUrl)
        val main = startLoggedIn(listOf(1001L))
        val email = data.getEmail()!!
        // Before the settings arrive, the terms link opens nothing
        var account = synchronized(server.lock) {
            main.drawer(MenuType.EDIT_ACCOUNT)
            main.waitForScreen<AccountFragment>().also { it.click(R.id.iv_go_to_terms_conditions) }
        }
        // All activities started so far are drained; none may be a browser view.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        idleUntil { account.text(R.id.tv_account_name) == "Ann" }
        assertEquals(email, account.text(R.id.tv_account_email))
        val phoneSection = account.requireView().findViewById<View>(R.id.rl_phone_section)
        // The phone section is hidden while notifications are off.
        assertEquals(View.GONE, phoneSection.visibility)

        account.click(R.id.sw_measure)
        // After the switch, 12.345 comes out as "12.35 mi": rounded to two decimals and labelled
        // with the unit from data.measurementLongDistance.
        assertEquals("12.35 mi", DistanceUtils.toLongDistanceFormat(app, 12.345, app.getString(data.measurementLongDistance)))

        account.click(R.id.tv_account_password_edit)
        // The password edit link sends a recovery mail instead of opening an editor.
        assertEquals(app.getString(R.string.forgot_password_email_sent), alert())
        assertTrue(email in server.passwordRecoveryRequests())

        mapOf(R.id.iv_go_to_terms_conditions to "terms", R.id.iv_go_to_privacy to "privacy").forEach { (link, page) ->
            account.click(link)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // Each link opens the URL named in the settings the server sent, with the page name as
            // the last path part.
            assertEquals("https://www.example.com/$page", intent.dataString)
        }

        account.click(R.id.tv_account_name_edit)
        val edit = main.waitForScreen<UpdateAccountDataFragment>()
        assertEquals("Ann", edit.text(R.id.et_name))
        // Last name is empty at first, so after the edit the full name reads "Bea Lee".
        edit.type(R.id.et_name, "Bea")
        edit.type(R.id.et_last_name, "Lee")
        edit.done()
        account = main.waitForScreen<AccountFragment>()
        idleUntil { account.text(R.id.tv_account_name) == "Bea Lee" }

        account.click(R.id.sw_account_enable_notifications)
        // Turning notifications on reveals the phone section, whose edit link leads to SMS
        // validation.
        assertEquals(View.VISIBLE, account.requireView().findViewById<View>(R.id.rl_phone_section).visibility)
        account.click(R.id.tv_account_cellphone_edit)
        val sms = main.waitForScreen<ValidateSmsFragment>()
        val phone = sms.requireView().findViewById<IntlPhoneInput>(R.id.phone_number)
        val send = sms.requireView().findViewById<Button>(R.id.btn_go_to_send_sms)
        phone.setNumber("+1415")
        // "+1415" is too short to be a valid number, so the send button stays hidden.
        assertEquals(View.GONE, send.visibility)
        phone.setNumber("+14155552671")
        assertEquals(View.VISIBLE, send.visibility)
        send.performClick()
        // The confirm dialog must be accepted before the server sends the code.
        alert(answer = true)
        idleUntil { sms.text(R.id.tv_phone_number) == "+14155552671" }
        val code = server.lastSmsCode(email)!!
        // The wrong code is chosen so it always differs from the real one: "111111" when the real
        // code is "000000", otherwise "000000".
        sms.type(R.id.et_sms_code, if (code == "000000") "111111" else "000000")
        sms.click(R.id.btn_go_to_validate_code)
        assertEquals(app.getString(R.string.sms_verification_code_failed), alert())
        sms.type(R.id.et_sms_code, code)
        sms.click(R.id.btn_go_to_validate_code)
        account = main.waitForScreen<AccountFragment>()
        // A valid code returns to the account screen, which then shows the verified number.
        idleUntil { account.text(R.id.tv_account_cellphone) == "+14155552671" }
        val notifications = account.requireView().findViewById<Switch>(R.id.sw_account_enable_notifications)
        assertTrue(notifications.isChecked)

        val token = data.getBearerToken()
        notifications.performClick()
        // The change is checked on the server through the service, not in the switch state.
        idleUntil { (UserOperationService().getUserData(token) as UseCaseResponse.Success<AccountResponse>).data!!.enableNotification.not() }

        val devices = DeviceOperationService()
        // 86,400,000 ms is 24 hours, so points from the last day are queried.
        val yesterday = Date(System.currentTimeMillis() - 86_400_000L)
        fun points() = (devices.getLocationPoints(token, 1001L, yesterday) as UseCaseResponse.Success<LocationPointsResponse>).data!!
        assertTrue(points().toString(), points().points.isNotEmpty())
        // Besides 1001 the account lists a device that the server can't find when asked to clear it
        (server.devices as MutableMap<Long, Device>)[-1L] = Device(-2L, "VBX-GONE", "", "CARD", false, 0, "", "STANDARD", mutableListOf())
            .apply { ownerId = server.devices.getValue(1001L).ownerId }
        account.click(R.id.tv_location_history_clear)
        alert(answer = true)
        // 1001's history is still cleared even though the extra device fails, and that failure
        // then shows the no-connection alert.
        idleUntil { points().points.isEmpty() }
        assertEquals(app.getString(R.string.non_connection), alert())
    }

    @Test
    fun signOutFromTheDrawerLogsOutOnTheServerClearsTheDataAndShowsTheStartScreen() {
        val main = startLoggedIn(emptyList())
        val token = data.getBearerToken()
        main.drawer(MenuType.SIGN_OUT)
        main.waitForScreen<StartupFragment>()
        assertEquals(null, data.getEmail())
        assertEquals("", data.getBearerToken())
        // The old token must stop working on the server, not only be dropped locally.
        assertTrue(UserOperationService().getUserData(token) is UseCaseResponse.Failure)
    }

    @Test
    fun refusedEditClearingAndSignOutShowTheErrorDialog() {
        val main = startLoggedIn(emptyList())
        val noConnection = app.getString(R.string.non_connection)
        main.drawer(MenuType.EDIT_ACCOUNT)
        main.waitForScreen<AccountFragment>().click(R.id.tv_account_name_edit)
        val edit = main.waitForScreen<UpdateAccountDataFragment>()
        // A blank name is refused by the server, which shows up as the no-connection alert.
        edit.type(R.id.et_name, " ")
        edit.done()
        assertEquals(noConnection, alert())
        edit.toolbarBack()

        val account = main.waitForScreen<AccountFragment>()
        // Logging out through the service leaves the app holding a token the server no longer
        // accepts, so both later requests fail.
        UserOperationService().singOut(data.getBearerToken())
        account.click(R.id.tv_location_history_clear)
        alert(answer = true)
        assertEquals(noConnection, alert())
        account.toolbarBack()
        main.drawer(MenuType.SIGN_OUT)
        assertEquals(noConnection, alert())
        // A refused sign out keeps the user logged in and on the map.
        assertTrue(main.waitForScreen<Fragment>() is MapDeviceMakerFragment && data.isUserLogged())
    }
}
