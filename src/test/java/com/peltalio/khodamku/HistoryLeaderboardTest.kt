package com.peltalio.khodamku

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peltalio.khodamku.Activities.HistoryActivity
import com.peltalio.khodamku.Activities.LeaderboardActivity
import com.peltalio.khodamku.Activities.MainActivity
import com.peltalio.khodamku.Activities.ResultActivity
import com.peltalio.khodamku.Utils.cekKhodam_API
import com.peltalio.khodamku.Utils.getLeaderboard_API
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryLeaderboardTest : AppTest() {
    @Test
    fun riwayatShowsThisDevicesChecksNewestFirst() {
        runBlocking {
            cekKhodam_API("Budi", "device-1")
            cekKhodam_API("Sari", "device-1")
            cekKhodam_API("Joko", "device-2")
        }
        val main = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Riwayat").performClick()
        val history = nextStartedActivity()
        main.close()
        val scenario = ActivityScenario.launch<HistoryActivity>(history)

        waitForText("Sari")
        val sari = compose.onNodeWithText("Sari").getBoundsInRoot()
        val budi = compose.onNodeWithText("Budi").getBoundsInRoot()
        assertTrue(sari.top < budi.top)
        compose.onNodeWithText("Joko").assertDoesNotExist()

        compose.onNodeWithText("Muat ulang").performClick()
        waitFor { requests("/cek-history/device-1") == 2 }
        waitForText("Sari")
        compose.onNodeWithText("Kembali").performClick()
        scenario.onActivity { activity -> assertTrue(activity.isFinishing) }
    }

    @Test
    fun deviceWithNoHistoryShowsTheEmptyState() {
        runBlocking { cekKhodam_API("Joko", "device-2") }
        ActivityScenario.launch(HistoryActivity::class.java)

        waitForText("Belum ada riwayat")
    }

    @Test
    fun serverFailureShowsTheEmptyStateNotACrash() {
        server.stop()
        ActivityScenario.launch(HistoryActivity::class.java)
        waitForText("Belum ada riwayat")
        ActivityScenario.launch(LeaderboardActivity::class.java)
        waitForText("Leaderboard masih kosong")
    }

    @Test
    fun lihatLeaderboardShowsTheRankedList() {
        val ranked = runBlocking {
            listOf("Budi", "Sari", "Joko", "Wati").forEach { name -> cekKhodam_API(name, "device-$name") }
            getLeaderboard_API("device-1")
        }
        val result = ActivityScenario.launch<ResultActivity>(
            ResultActivity.newIntent(ApplicationProvider.getApplicationContext(), "Budi", "Kucing Oren", "", 3, "1", "")
        )
        compose.onNodeWithText("Lihat Leaderboard").performClick()
        val leaderboard = nextStartedActivity()
        result.close()
        val scenario = ActivityScenario.launch<LeaderboardActivity>(leaderboard)

        waitForText("#1 ")
        ranked.forEachIndexed { index, item ->
            compose.onNodeWithText("#${index + 1} ${item.name}").assertExists()
        }
        assertTrue(ranked.zipWithNext().all { (a, b) -> a.rarity >= b.rarity })
        assertEquals(4, ranked.size)

        compose.onNodeWithText("Muat ulang").performClick()
        waitFor { requests("/leaderboard/device-1") == 3 }
        waitForText("#1 ")
        compose.onNodeWithText("Kembali").performClick()
        scenario.onActivity { activity -> assertTrue(activity.isFinishing) }
    }
}
