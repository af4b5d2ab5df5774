package com.peltalio.khodamku

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peltalio.khodamku.Utils.SharedPreferencesHandler
import api.KhodamApiServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the API stand-in on a free port and points the app at it. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: KhodamApiServer

    @Before
    fun startServer() {
        server = KhodamApiServer(0, "2.1")
        server.start()
        Configs.BASE_API_ENDPOINT = "http://127.0.0.1:${server.port()}/"
        // The host's ANDROID_ID, which Robolectric leaves unset.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds: the app's HTTP calls end on Dispatchers.Main. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    fun waitForText(text: String) = waitFor {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun requests(prefix: String) = server.requests.count { it.startsWith(prefix) }

    /** The next activity that the app started, which Robolectric records instead of starting it. */
    fun nextStartedActivity(): Intent {
        val application = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        waitFor { application.peekNextStartedActivity() != null }
        return application.nextStartedActivity
    }

    fun <A : Activity> launchNextStartedActivity(): ActivityScenario<A> = ActivityScenario.launch(nextStartedActivity())

    fun preferences() = SharedPreferencesHandler(ApplicationProvider.getApplicationContext())
}
