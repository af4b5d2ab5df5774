package com.peltalio.khodamku

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peltalio.khodamku.Activities.IdentityCardActivity
import com.peltalio.khodamku.Activities.ResultActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IdentityCardActivityTest : AppTest() {
    @Test
    fun printSavesTheCardAndSharesIt() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val result = ActivityScenario.launch<ResultActivity>(
            ResultActivity.newIntent(context, "Budi", "Kucing Oren", "", 3, "1", "Suka tidur")
        )
        compose.onNodeWithText("Kartu Tanda Khodam").performClick()
        val card = nextStartedActivity()
        result.close()
        ActivityScenario.launch<IdentityCardActivity>(card)
        compose.onNodeWithText("Budi").assertExists()
        compose.onNodeWithText("Kucing Oren").assertExists()
        compose.onNodeWithText("LEVEL 1").assertExists()

        compose.onNodeWithText("Cetak & bagikan kartu").performClick()
        var chooser = nextStartedActivity()
        while (chooser.action != Intent.ACTION_CHOOSER) chooser = nextStartedActivity()

        val png = File(context.filesDir, "khodamku/identity_card.png")
        assertEquals("PNG", String(png.readBytes(), 1, 3))
        assertTrue(BitmapFactory.decodeFile(png.path).width > 0)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.peltalio.khodamku.provider/khodamku/identity_card.png", uri.toString())
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Cek Kartu Tanda Khodam gue guys!"))
        assertTrue(ShadowToast.showedToast("Mencetak kartu tanda khodam anda.."))
        assertTrue(ShadowToast.showedToast("Cetak berhasil!"))
    }
}
