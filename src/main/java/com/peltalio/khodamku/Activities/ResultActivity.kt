/*
 * Shows one khodam result (name, rarity, image, description) handed over by intent and lets the
 * user re-roll it a limited number of times. newIntent packs the extras that onCreate reads into
 * saveable Compose state. ResultScreen only draws that state and reports taps back through
 * callbacks. A re-roll calls cekKhodam_API on an IO coroutine, then on the main thread decrements
 * the counter, swaps in the new fields and writes them through SharedPreferencesHandler. When the
 * counter reaches zero, AdDialog offers the interstitial loaded at creation, and watching it to
 * the end resets the counter to 5 and persists it.
 */
package com.peltalio.khodamku.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.imageLoader
import coil.request.ImageRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.peltalio.khodamku.Utils.SharedPreferencesHandler
import com.peltalio.khodamku.Utils.adsRequest_API
import com.peltalio.khodamku.Utils.cekKhodam_API
import com.peltalio.khodamku.Utils.getDeviceId
import com.peltalio.khodamku.ui.theme.KhodamkuTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the interstitial ad's load-and-show cycle and hosts the result screen, whose state lives in
 * Compose inside setContent rather than in activity fields.
 */
class ResultActivity : ComponentActivity() {

    /**
     * Holds the interstitial that is ready to show, or null while none is. loadInterstitialAd
     * fills it asynchronously, and showInterstitialAd clears it once a show ends or fails, then
     * starts a new load.
     */
    private var mInterstitialAd: InterstitialAd? = null

    companion object {
        /**
         * The extra keys written here must match the getXxxExtra keys read in onCreate. Note that
         * "name" carries the khodam's name while "userName" carries the user's.
         */
        fun newIntent(
            context: Context,
            userName: String,
            khodamName: String,
            khodamImageUrl: String,
            ubahCounter: Int,
            khodamRarity: String,
            khodamDescription: String
        ): Intent {
            return Intent(context, ResultActivity::class.java).apply {
                putExtra("userName", userName)
                putExtra("name", khodamName)
                putExtra("imageUrl", khodamImageUrl)
                putExtra("ubahCounter", ubahCounter)
                putExtra("rarity", khodamRarity)
                putExtra("description", khodamDescription)
            }
        }
    }

    /**
     * Ads are initialised and a load is started before any UI is set, so an interstitial has time
     * to arrive before the user runs out of re-rolls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize AdMob
        MobileAds.initialize(this) {}

        // Load the ad
        loadInterstitialAd()

        // Every value below is seeded from the intent only on first composition. After that, the
        // Compose state is the source of truth, and it is saved with the activity's state, so a
        // recreated activity (a rotation, say) keeps it instead of re-reading the intent.
        setContent {
            KhodamkuTheme {
                var ubahCounter by rememberSaveable {
                    // An intent without "ubahCounter" starts the screen with 3 re-rolls.
                    mutableIntStateOf(intent.getIntExtra("ubahCounter", 3))
                }
                // userName is a val, so a re-roll keeps the same name and only the khodam fields
                // and the counter change.
                val userName by rememberSaveable {
                    mutableStateOf(intent.getStringExtra("userName") ?: "")
                }
                var khodamName by rememberSaveable {
                    mutableStateOf(intent.getStringExtra("name") ?: "")
                }
                var khodamRarity by rememberSaveable {
                    mutableStateOf(intent.getStringExtra("rarity") ?: "")
                }
                var khodamDescription by rememberSaveable {
                    mutableStateOf(intent.getStringExtra("description") ?: "")
                }
                var khodamImageUrl by rememberSaveable {
                    mutableStateOf(intent.getStringExtra("imageUrl") ?: "")
                }
                // Blocks a second request while one is in flight. It uses plain remember, so
                // unlike the fields above it goes back to false when the activity is recreated.
                var isRequestingCek by remember { mutableStateOf(false) }
                val context = LocalContext.current
                // A fresh handler is built on every recomposition, and each callback uses the
                // instance that was current when it was created.
                val sharedPreferencesHandler = SharedPreferencesHandler(context)
                // Controls whether AdDialog is drawn below. Like isRequestingCek, it is not saved
                // across recreation.
                var showDialogAds by remember { mutableStateOf(false) }


                // onUbahButtonClick checks its branches in order: empty name, request in flight,
                // no re-rolls left (which also opens the ad dialog), otherwise start a request.
                // Example: with the counter at 0 and a request still running, the in-flight toast
                // shows and the dialog does not open.
                ResultScreen(
                    userName = userName,
                    khodamName = khodamName,
                    khodamImageUrl = khodamImageUrl,
                    ubahCounter = ubahCounter,
                    rarity = khodamRarity,
                    description = khodamDescription,
                    onUbahButtonClick = {
                        if (userName.isEmpty()) {
                            Toast.makeText(context, "Nama tidak boleh kosong", Toast.LENGTH_SHORT)
                                .show()
                        } else if (isRequestingCek) {
                            Toast.makeText(
                                context,
                                "Sabar nak, aki sedang menerawang..",
                                Toast.LENGTH_LONG
                            ).show()
                        } else if (ubahCounter <= 0) {
                            Toast.makeText(
                                context,
                                "Waduh nak.. sepertinya kamu sudah memakai semua kesempatan ubah khodammu.. silahkan tekan tombol dibawah untuk mendapatkan 5 kesempatan tambahan..",
                                Toast.LENGTH_LONG
                            ).show()

                            // Show ad dialog
                            showDialogAds = true

                        } else {
                            // Set before the coroutine starts, so a second tap during the request
                            // falls into the in-flight branch instead of launching another call.
                            isRequestingCek = true
                            Toast.makeText(
                                context,
                                "Baik nak $userName, aki akan menerawang kamu lagi dan mengubah khodamu..",
                                Toast.LENGTH_LONG
                            ).show()

                            // This scope is created on the spot and is not tied to the activity,
                            // so the request keeps running even if the screen is finished
                            // meanwhile.
                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    // The device id goes to cekKhodam_API together with the name;
                                    // both calls run on the IO dispatcher.
                                    val deviceId = getDeviceId(context)
                                    val result = cekKhodam_API(userName, deviceId)
                                    // All Compose state writes, preference writes and toasts for a
                                    // finished request happen on the main thread.
                                    withContext(Dispatchers.Main) {
                                        // A null result counts as a failed fetch, and a re-roll is
                                        // only spent when a result arrives. Example: counter 3
                                        // with a non-null result becomes 2; with null it stays 3.
                                        if (result != null) {
                                            // Reading ubahCounter after this line gives the new
                                            // value, which is what gets persisted under
                                            // "ubahCounter" below.
                                            ubahCounter -= 1
                                            isRequestingCek = false
                                            khodamName = result.khodam_name
                                            khodamImageUrl = result.khodam_image
                                            khodamRarity = result.khodam_rarity
                                            khodamDescription = result.khodam_description

                                            // The stored keys mirror the intent extra keys, so the
                                            // saved values line up one to one with what newIntent
                                            // expects.
                                            sharedPreferencesHandler.setKey("userName", userName)
                                            sharedPreferencesHandler.setKey(
                                                "name",
                                                result.khodam_name
                                            )
                                            sharedPreferencesHandler.setKey(
                                                "imageUrl",
                                                result.khodam_image
                                            )
                                            sharedPreferencesHandler.setKey(
                                                "rarity",
                                                result.khodam_rarity
                                            )
                                            sharedPreferencesHandler.setKey(
                                                "description",
                                                result.khodam_description
                                            )
                                            sharedPreferencesHandler.setKey(
                                                "ubahCounter",
                                                ubahCounter
                                            )

                                            Toast.makeText(
                                                context,
                                                "Khodam kamu telah diubah, nak $userName",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        } else {
                                            // Clearing the flag lets the button start a new
                                            // request after a failed fetch.
                                            isRequestingCek = false

                                            Toast.makeText(
                                                context,
                                                "Failed to fetch data",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                } catch (e: Exception) {
                                    // The exception path also clears the flag, so an error does
                                    // not leave the button stuck in the in-flight branch.
                                    isRequestingCek = false
                                    withContext(Dispatchers.Main) {
                                        Toast.makeText(
                                            context,
                                            "Error occurred",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    },
                    onIdentityCardClickCallback = {
                        startActivity(IdentityCardActivity.newIntent(this, userName, khodamName, khodamImageUrl, khodamRarity, khodamDescription))
                    },
                    onCekLagiButtonClickCallback = {
                        finish()
                    },
                    onLihatLeaderboardCallback = {
                        startActivity(LeaderboardActivity.newIntent(this))
                    }
                )

                // The dialog is drawn on top of ResultScreen for as long as showDialogAds is true.
                if (showDialogAds) {
                    AdDialog(
                        onDismiss = {
                            showDialogAds = false
                        },
                        onRestartAds = {

                            CoroutineScope(Dispatchers.IO).launch {
                                // This report runs separately from the ad display. Its result is
                                // not read, and it starts whether or not an ad is ready.
                                val deviceId = getDeviceId(context)
                                adsRequest_API(deviceId)
                            }

                            showInterstitialAd {
                                // Reset ubahCounter to 5 after the ad is dismissed
                                ubahCounter = 5
                                // Persisting the reset keeps the stored counter in step with the
                                // on-screen value of 5.
                                sharedPreferencesHandler.setKey("ubahCounter", ubahCounter)
                                showDialogAds = false
                                Toast.makeText(
                                    context,
                                    "Kamu mendapatkan 5 kesempatan tambahan!",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Requests an interstitial. The outcome arrives later through the callback, so mInterstitialAd
     * stays null until onAdLoaded runs.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()

        // AdMob interstitial ad unit ID
        val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

        // Loading is tied to this activity as its context, and the callback only stores or clears
        // the field.
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The interstitialAd reference will be null until an ad is loaded.
                mInterstitialAd = interstitialAd
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Handle the error.
                mInterstitialAd = null
            }
        })
    }

    /**
     * Runs onAdDismissed after the user closes a loaded ad, or right away when no ad is ready. If
     * showing fails, only the reload happens, and the dialog stays open for another tap.
     */
    fun showInterstitialAd(onAdDismissed: () -> Unit) {
        if (mInterstitialAd != null) {
            // The callback is attached just before show so it reaches back to the onAdDismissed
            // passed to this call.
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // An AdMob interstitial object is shown only once, so the reference is dropped
                    // and a new load begins for the next time the counter runs out.
                    mInterstitialAd = null
                    loadInterstitialAd()

                    // Call the callback when the ad is dismissed
                    onAdDismissed()
                }

                // On a failed show, the field is cleared and a reload starts, just as on
                // dismissal.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    mInterstitialAd = null
                    loadInterstitialAd()
                }
            }

            // The ad is shown over this activity, and the callbacks above fire when it closes or
            // fails.
            mInterstitialAd?.show(this)
        } else {
            // Handle the case where the ad is not ready
            onAdDismissed()
        }
    }
}

/**
 * Stateless layout: every value comes in as a parameter and every tap goes out through a callback,
 * so the activity's state holders decide what changes.
 */
@Composable
fun ResultScreen(
    userName: String,
    khodamName: String,
    khodamImageUrl: String,
    ubahCounter: Int,
    rarity: String,
    description: String,
    onUbahButtonClick: () -> Unit,
    onIdentityCardClickCallback: () -> Unit,
    onCekLagiButtonClickCallback: () -> Unit,
    onLihatLeaderboardCallback: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // verticalScroll lets a long description and both button rows stay reachable on small
        // screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Nak $userName, khodam kamu adalah", style = MaterialTheme.typography.bodyLarge)
            Spacer(modifier = Modifier.height(8.dp))
            TitleText(khodamName)
            // The rarity string is shown as it arrives, after the word LEVEL.
            Text("LEVEL $rarity", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(16.dp))
            // The image slot is fixed at 160 dp whatever the source image's size.
            KhodamImage(khodamImageUrl, Modifier.size(160.dp))
            Spacer(modifier = Modifier.height(16.dp))
            Text(description, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(16.dp))
            // Shows the live counter, so each successful re-roll or ad reward shows up here right
            // away.
            Text("Sisa kesempatan ubah: $ubahCounter")
            // The first row holds re-roll and identity card; the second holds going back and the
            // leaderboard.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("Ubah", onUbahButtonClick)
                ActionButton("Kartu Tanda Khodam", onIdentityCardClickCallback)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("Cek lagi", onCekLagiButtonClickCallback)
                ActionButton("Lihat Leaderboard", onLihatLeaderboardCallback)
            }
        }
    }
}

@Composable
fun AdDialog(onDismiss: () -> Unit, onRestartAds: () -> Unit) {
    // Tapping outside the dialog and the dismiss button both call onDismiss. The confirm button
    // only calls onRestartAds, so the caller closes the dialog itself once the ad finishes.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Kesempatan habis") },
        text = { Text("Tonton iklan sebentar untuk mendapatkan 5 kesempatan ubah khodam tambahan, nak.") },
        confirmButton = { ActionButton("Tonton iklan", onRestartAds) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Nanti saja") } }
    )
}

/**
 * Loads the image with Coil into an ImageView. The update block runs again when imageUrl changes,
 * so a re-rolled khodam's image replaces the old one.
 */
@Composable
fun KhodamImage(imageUrl: String, modifier: Modifier = Modifier) {
    // factory creates the ImageView once, and update reuses that same view, enqueuing a new Coil
    // request for each URL.
    AndroidView(
        factory = { context -> ImageView(context) },
        update = { imageView ->
            val request = ImageRequest.Builder(imageView.context)
                .data(imageUrl)
                .target(imageView)
                .build()
            imageView.context.imageLoader.enqueue(request)
        },
        modifier = modifier
    )
}
