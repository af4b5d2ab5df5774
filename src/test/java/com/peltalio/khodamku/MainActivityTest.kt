package com.peltalio.khodamku

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.peltalio.khodamku.Activities.MainActivity
import com.peltalio.khodamku.Activities.ResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun startShowsMainScreenAndReportsInstallOnce() {
        ActivityScenario.launch(MainActivity::class.java).close()
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText("Cek Khodam!").assertExists()
        compose.onNodeWithText("Terawang saya!").assertExists()
        compose.onNodeWithText("Riwayat").assertExists()
        compose.onNodeWithText("Pengaturan").assertExists()
        waitFor { requests("/first-time/device-1/2.0") == 1 }
        Thread.sleep(200)
        assertEquals(1, requests("/first-time/"))
    }

    @Test
    fun checkingANameOpensTheResultAndSavesIt() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Input Nama").performTextInput("Budi")
        compose.onNodeWithText("Terawang saya!").performClick()

        val intent = nextStartedActivity()
        assertEquals(ResultActivity::class.java.name, intent.component?.className)
        assertEquals(listOf("/cek-khodam/Budi/device-1"), server.requests.filter { it.startsWith("/cek-khodam/") })
        val khodamName = intent.getStringExtra("name")!!
        assertTrue(khodamName.isNotEmpty())
        assertEquals("Budi", intent.getStringExtra("userName"))
        assertEquals(3, intent.getIntExtra("ubahCounter", -1))
        val saved = preferences()
        assertEquals("Budi", saved.getKey("userName", ""))
        assertEquals(khodamName, saved.getKey("name", ""))
        assertEquals(intent.getStringExtra("imageUrl"), saved.getKey("imageUrl", ""))
        assertEquals(intent.getStringExtra("rarity"), saved.getKey("rarity", ""))
        assertEquals(intent.getStringExtra("description"), saved.getKey("description", ""))
        assertEquals(3, saved.getKey("ubahCounter", -1))
    }

    @Test
    fun nameWithSpacesAndSlashReachesTheServerWhole() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Input Nama").performTextInput("Budi Santoso/Ani")
        compose.onNodeWithText("Terawang saya!").performClick()

        assertEquals(ResultActivity::class.java.name, nextStartedActivity().component?.className)
        assertEquals(listOf("/cek-khodam/Budi%20Santoso%2FAni/device-1"), server.requests.filter { it.startsWith("/cek-khodam/") })
    }

    @Test
    fun emptyNameIsRefusedWithoutARequest() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Terawang saya!").performClick()

        assertTrue(ShadowToast.showedToast("Nama tidak boleh kosong"))
        assertEquals(0, requests("/cek-khodam/"))
    }

    @Test
    fun serverFailureShowsFailedToFetch() {
        server.stop()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Input Nama").performTextInput("Budi")
        compose.onNodeWithText("Terawang saya!").performClick()

        waitFor { ShadowToast.showedToast("Failed to fetch data") }
        assertEquals("", preferences().getKey("name", ""))
    }

    @Test
    fun noChancesLeftOpensTheAdDialogWhichRefillsFive() {
        preferences().setKey("ubahCounter", 0)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Terawang saya!").performClick()

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Waduh nak.."))
        compose.onNodeWithText("Tonton iklan").performClick()
        waitFor { requests("/request-ads/device-1") == 1 }
        compose.onNodeWithText("Tonton iklan").assertDoesNotExist()
        assertEquals(5, preferences().getKey("ubahCounter", -1))

        compose.onNodeWithText("Input Nama").performTextInput("Budi")
        compose.onNodeWithText("Terawang saya!").performClick()
        assertEquals(5, nextStartedActivity().getIntExtra("ubahCounter", -1))
    }
}
