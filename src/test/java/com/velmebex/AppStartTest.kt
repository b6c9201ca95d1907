/*
 * Starts the app the way the launcher does. InitSplash must start MainActivity and finish, and
 * MainActivity is then built from that same intent. The test checks that the three-page pager
 * moves the circle indicator, and waits for the account settings to come back from the backend. It
 * then prints the page texts, both action buttons, the forgot-password link and the terms url. The
 * backend is touched first so its url property is set before the app reads it. tearDown stops Koin
 * so the next test can start it again.
 */
package com.velmebex

import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.velmebex.activities.InitSplash
import com.velmebex.activities.MainActivity
import com.velmebex.activities.utils.viewModel.AccountViewModel
import com.viewpagerindicator.CirclePageIndicator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the launcher does and prints what the startup screen shows (the README's
 * start command runs this test alone).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * MainActivity starts Koin, so it is stopped after each test to let the next one start its
     * own.
     */
    @After
    fun tearDown() = stopApp()

    @Test
    fun splashOpensTheStartupScreenWithItsPagesButtonsAndSettings() {
        // Touching TestBackend.server starts the backend once and sets the url property. let
        // ignores the server itself and only reads that property back for printing.
        val settingsUrl = TestBackend.server.let { System.getProperty("velmebex.api.url") }
        val splash = Robolectric.buildActivity(InitSplash::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.vw_startup_background)
        val indicator = main.findViewById<CirclePageIndicator>(R.id.cv_startup_step)
        assertEquals(3, pager.adapter!!.count)
        // Page 2 is the last of three; the indicator must follow it to 2.
        pager.currentItem = 2
        assertEquals(2, indicator.currentPage)

        val accountViewModel = ViewModelProvider(main).get(AccountViewModel::class.java)
        // settingData arrives from a background coroutine. idleUntil pumps the main looper until
        // it is set, and fails after 10 s.
        idleUntil { accountViewModel.settingData != null }

        println("Startup screen (backend $settingsUrl):")
        (0 until pager.childCount).map { pager.getChildAt(it) }.forEach { page ->
            println("  page: " + texts(page).joinToString(" | "))
        }
        listOf(R.id.btn_signup_action, R.id.btn_go_login).forEach {
            val button = main.findViewById<Button>(it)
            // isShown also requires every ancestor to be visible, not just the button.
            assertTrue(button.isShown && button.text.isNotEmpty())
            println("  button: " + button.text)
        }
        println("  link: " + texts(main.findViewById(R.id.go_forgot_password)).joinToString())
        println("  settings: terms " + accountViewModel.settingData!!.termsUrl)
    }

    /**
     * Walks the view tree depth-first and collects each TextView's text, buttons included. Other
     * leaf views add nothing.
     */
    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
