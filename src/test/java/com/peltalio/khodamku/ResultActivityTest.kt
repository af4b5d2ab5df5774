package com.peltalio.khodamku

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peltalio.khodamku.Activities.MainActivity
import com.peltalio.khodamku.Activities.ResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest : AppTest() {
    private fun launchResult(ubahCounter: Int): ActivityScenario<ResultActivity> = ActivityScenario.launch(
        ResultActivity.newIntent(ApplicationProvider.getApplicationContext(), "Budi", "Kucing Oren", "", ubahCounter, "1", "Suka tidur")
    )

    @Test
    fun ubahShowsANewKhodamAndCekLagiTakesTheSpentCountBack() {
        val main = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Input Nama").performTextInput("Budi")
        compose.onNodeWithText("Terawang saya!").performClick()
        val result = launchNextStartedActivity<ResultActivity>()
        val first = preferences().getKey("name", "")
        compose.onNodeWithText(first).assertExists()
        compose.onNodeWithText("Sisa kesempatan ubah: 3").assertExists()

        compose.onNodeWithText("Ubah").performClick()
        waitForText("Sisa kesempatan ubah: 2")
        val second = preferences().getKey("name", "")
        assertNotEquals(first, second)
        compose.onNodeWithText(second).assertExists()
        assertEquals(2, preferences().getKey("ubahCounter", -1))
        result.recreate()
        compose.onNodeWithText("Sisa kesempatan ubah: 2").assertExists()
        compose.onNodeWithText(second).assertExists()

        compose.onNodeWithText("Cek lagi").performClick()
        result.onActivity { activity -> assertTrue(activity.isFinishing) }
        main.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Terawang saya!").performClick()
        assertEquals(2, nextStartedActivity().getIntExtra("ubahCounter", -1))
    }

    @Test
    fun failedUbahSpendsNothing() {
        launchResult(3)
        server.stop()
        compose.onNodeWithText("Ubah").performClick()

        waitFor { ShadowToast.showedToast("Failed to fetch data") }
        compose.onNodeWithText("Sisa kesempatan ubah: 3").assertExists()
        compose.onNodeWithText("Kucing Oren").assertExists()
        assertEquals(-1, preferences().getKey("ubahCounter", -1))
    }

    @Test
    fun atZeroUbahOpensTheAdDialogWhichRefillsFive() {
        launchResult(0)
        compose.onNodeWithText("Ubah").performClick()

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Waduh nak.."))
        assertEquals(0, requests("/cek-khodam/"))
        compose.onNodeWithText("Tonton iklan").performClick()
        waitForText("Sisa kesempatan ubah: 5")
        waitFor { requests("/request-ads/device-1") == 1 }
        assertEquals(5, preferences().getKey("ubahCounter", -1))
    }
}
