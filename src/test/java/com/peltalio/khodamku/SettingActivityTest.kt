package com.peltalio.khodamku

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.peltalio.khodamku.Activities.MainActivity
import com.peltalio.khodamku.Activities.SettingActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest : AppTest() {
    @Test
    fun pengaturanShowsTheAppAndNewestVersion() {
        val main = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Pengaturan").performClick()
        val setting = nextStartedActivity()
        main.close()
        val scenario = ActivityScenario.launch<SettingActivity>(setting)

        compose.onNodeWithText("Versi aplikasi: 2.0").assertExists()
        waitForText("Versi terbaru: 2.1")
        compose.onNodeWithText("Kembali").performClick()
        scenario.onActivity { activity -> assertTrue(activity.isFinishing) }
    }

    @Test
    fun stoppedServerSaysTheCheckFailed() {
        server.stop()
        ActivityScenario.launch(SettingActivity::class.java)
        waitForText("Gagal memeriksa versi terbaru")
    }
}
