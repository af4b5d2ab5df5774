/*
 * Shows the home screen, where the user types a name and asks a remote call for a khodam result,
 * then opens ResultActivity with it. MainActivity owns the remaining-tries count and the ad
 * dialog. MainContent reads that count, and when it is zero or below it asks the activity to show
 * the dialog instead of sending a request. Watching an interstitial ad sets the count to 5 and
 * stores it, and onResume reloads the stored count so changes made on other screens show up here.
 * Each successful result is written to SharedPreferences under fixed keys before the result screen
 * starts, and a banner ad sits at the bottom.
 */
package com.peltalio.khodamku.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.peltalio.khodamku.R
import com.peltalio.khodamku.Utils.SharedPreferencesHandler
import com.peltalio.khodamku.Utils.adsRequest_API
import com.peltalio.khodamku.Utils.cekKhodam_API
import com.peltalio.khodamku.Utils.getDeviceId
import com.peltalio.khodamku.Utils.installReport_API
import com.peltalio.khodamku.ui.theme.KhodamkuTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the tries count as Compose state, so MainContent recomposes whenever it changes, either
 * from onResume or from the ad reward.
 */
class MainActivity : ComponentActivity() {

    // Read again from SharedPreferences on every resume, so the count spent on the result screen
    // shows here when the user comes back. A missing value means 3, as in ResultActivity.
    private var ubahCounter by mutableIntStateOf(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handler = SharedPreferencesHandler(this)

        // The install is reported on the first start only.
        if (handler.getKey("installReported", 0) == 0) {
            // The flag is stored before the request starts, so the report is not sent again on a
            // later start even if this call never finishes.
            handler.setKey("installReported", 1)
            // The report runs on the IO dispatcher so onCreate does not wait for it, and its
            // result is not used.
            CoroutineScope(Dispatchers.IO).launch {
                installReport_API(getDeviceId(this@MainActivity))
            }
        }

        setContent {
            KhodamkuTheme(true) {
                // Created with remember, so the dialog's visibility is lost if the activity is
                // recreated, unlike the tries count, which is read from storage again in onResume.
                var showDialogAds by remember { mutableStateOf(false) }
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // This lambda is the only way MainContent can open the ad dialog.
                    MainContent(ubahCounter) { showDialogAds = true }
                }

                if (showDialogAds) {
                    AdDialog(
                        onDismiss = { showDialogAds = false },
                        onRestartAds = {
                            CoroutineScope(Dispatchers.IO).launch {
                                // The ad request is reported in the background while the
                                // interstitial starts loading, and neither waits for the other.
                                adsRequest_API(getDeviceId(this@MainActivity))
                            }
                            val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                            InterstitialAd.load(this, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                                        override fun onAdDismissedFullScreenContent() {
                                            // The count is set to 5, not raised by 5, so a user
                                            // with 0 tries ends with 5. It is stored at once, so
                                            // the next onResume reads the same value.
                                            ubahCounter = 5
                                            handler.setKey("ubahCounter", ubahCounter)
                                            showDialogAds = false
                                            Toast.makeText(this@MainActivity, "Kamu mendapatkan 5 kesempatan tambahan!", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                    interstitialAd.show(this@MainActivity)
                                }
                            })
                        }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs after onCreate on the first start, so the stored value replaces the
        // initial 3 before the user can tap. For example, a stored 0 makes the next tap open the
        // ad dialog.
        ubahCounter = SharedPreferencesHandler(this).getKey("ubahCounter", 3)
    }
}

@Composable
fun MainContent(ubahCounter: Int, toggleAdDialog: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // Blocks a second request while one is in flight. It is cleared on every path the coroutine
    // can take: a result, a null result, or an exception.
    var requesting by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Read on each recomposition and captured by the request coroutine below.
    val deviceId = getDeviceId(context) // Retrieve the device ID
    val handler = SharedPreferencesHandler(context)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header with icons directly above the app logo
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 25.dp,
                    end = 16.dp,
                    bottom = 80.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each header item only starts another activity and expects no result back.
            IconWithLabel(Icons.Default.Refresh, "Riwayat") {
                context.startActivity(Intent(context, HistoryActivity::class.java))
            }
            IconWithLabel(Icons.Default.Settings, "Pengaturan") {
                context.startActivity(Intent(context, SettingActivity::class.java))
            }
        }

        // App Logo
        AndroidView(
            factory = { ctx ->
                ImageView(ctx).apply {
                    setImageResource(R.mipmap.app_logo)
                }
            },
            modifier = Modifier.size(200.dp)
        )

        Spacer(modifier = Modifier.height(24.dp))

        TitleText("Cek Khodam!")

        Spacer(modifier = Modifier.height(16.dp))

        NameInput(name) { newName -> name = newName }

        Spacer(modifier = Modifier.height(16.dp))

        ActionButton("Terawang saya!") {
            // The tries check comes first, so with 0 tries the user sees the ad prompt even when
            // the name is empty.
            if(ubahCounter <= 0) {
                Toast.makeText(
                    context,
                    "Waduh nak.. sepertinya kamu sudah memakai semua kesempatan ubah khodammu.. silahkan tekan tombol dibawah untuk mendapatkan 5 kesempatan tambahan..",
                    Toast.LENGTH_LONG
                ).show()
                toggleAdDialog();
            } else {
                // Only an empty string is rejected, so a name made only of spaces is sent as it
                // is.
                if (name.length == 0) {
                    Toast.makeText(context, "Nama tidak boleh kosong", Toast.LENGTH_SHORT).show()
                } else if (requesting) {
                    Toast.makeText(
                        context,
                        "Sabar nak, aki sedang menerawang..",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Set on the main thread before the coroutine starts, so a second tap before
                    // the call returns takes the branch above.
                    requesting = true
                    Toast.makeText(
                        context,
                        "Baik nak $name, aki akan menerawang kamu..",
                        Toast.LENGTH_LONG
                    ).show()
                    // Run the request on a background thread
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val item: KhodamItem? = cekKhodam_API(
                                name,
                                deviceId
                            )
                            // The toasts and startActivity run on the main dispatcher. The network
                            // call before this stays on IO.
                            withContext(Dispatchers.Main) {
                                if (item != null) {
                                    requesting = false
                                    // The intent carries the current count unchanged. For example,
                                    // with 3 tries left, ResultActivity receives 3.
                                    val intent: Intent = ResultActivity.newIntent(
                                        context, name,
                                        item.khodam_name,
                                        item.khodam_image,
                                        ubahCounter,
                                        item.khodam_rarity,
                                        item.khodam_description
                                    )
                                    // The same result is kept under fixed keys, so it stays
                                    // available after this screen is gone. The count is saved
                                    // unchanged with it.
                                    handler.setKey("userName", name)
                                    handler.setKey("name", item.khodam_name)
                                    handler.setKey("imageUrl", item.khodam_image)
                                    handler.setKey("rarity", item.khodam_rarity)
                                    handler.setKey("description", item.khodam_description)
                                    handler.setKey("ubahCounter", ubahCounter)

                                    context.startActivity(intent)
                                } else {
                                    requesting = false
                                    Toast.makeText(
                                        context,
                                        "Failed to fetch data",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception from the call or from the main-thread block above ends
                            // up here, including one thrown by startActivity. The flag is cleared
                            // before the toast.
                            requesting = false
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "Error occurred", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }

        }

        // Placed last in the Column so its full-size Box takes the remaining height, which puts
        // the banner at the bottom of the screen.
        MainAdContent()

    }

}

@Composable
fun MainAdContent() {
    Box(
        modifier = Modifier.fillMaxSize() // Make the Box fill the screen
    ) {
        // The factory runs when the view first enters the composition, so the banner is requested
        // once rather than on every recomposition.
        AndroidView(
            factory = { context ->
                AdView(context).apply {
                    adSize = AdSize.BANNER
                    adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                    loadAd(AdRequest.Builder().build())
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter) // Align the AdView to the bottom center
        )
    }
}

@Composable
fun TitleText(text: String) {
    Text(text = text, style = MaterialTheme.typography.headlineMedium)
}

@Composable
fun IconWithLabel(imageVector: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label also serves as the icon's content description.
        Icon(imageVector, label, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.height(4.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp))
    }
}

@Composable
fun NameInput(name: String, onNameChange: (String) -> Unit) {
    TextField(
        value = name,
        onValueChange = onNameChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Input Nama") }
    )
}

@Composable
fun ActionButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(Color.DarkGray)
    ) {
        Text(text, color = Color.White)
    }
}




@Preview(showBackground = true)
@Composable
fun MainContentPreview() {
    KhodamkuTheme(true) {
        // Previews with 1 try left and a no-op dialog callback, so the button follows the request
        // path rather than the ad prompt.
        MainContent(1, {})
    }
}
