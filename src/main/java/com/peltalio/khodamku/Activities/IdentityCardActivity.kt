package com.peltalio.khodamku.Activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.peltalio.khodamku.ui.theme.KhodamkuTheme

/**
 * Shows one identity card built only from the string extras that newIntent puts in.
 */
class IdentityCardActivity : ComponentActivity() {

    // Registering the permission request
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            // The result is ignored
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if permission is granted
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // If permission is not granted, check if we should show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // For simplicity, directly request the permission
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                // No explanation needed, request the permission directly
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        // Content is set right after launching the request, without waiting for its result, so the
        // card shows whether or not access is granted.
        setContent {
            KhodamkuTheme(true) {
                // Retrieve the card details from intent extras
                val khodamName = intent.getStringExtra("name") ?: ""
                // A missing extra falls back to an empty string, so the screen always receives
                // non-null text.
                val khodamImageUrl = intent.getStringExtra("imageUrl") ?: ""
                val userName = intent.getStringExtra("userName") ?: ""
                val khodamRarity = intent.getStringExtra("rarity") ?: ""
                val khodamDescription = intent.getStringExtra("description") ?: ""
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // All arguments are strings, so swapping userName and khodamName would still
                    // compile but show them in the wrong places.
                    IdentityCardScreen(userName, khodamName, khodamImageUrl, khodamRarity, khodamDescription)
                }
            }
        }
    }

    companion object {
        // Helper function to create an intent with extras
        fun newIntent(
            context: Context,
            userName: String,
            khodamName: String,
            khodamImageUrl: String,
            khodamRarity: String,
            khodamDescription: String
        ): Intent {
            // Extra keys here must match those read in onCreate; "name" carries the khodam name,
            // while the user's name goes under "userName".
            return Intent(context, IdentityCardActivity::class.java).apply {
                putExtra("userName", userName)
                putExtra("name", khodamName)
                putExtra("imageUrl", khodamImageUrl)
                putExtra("rarity", khodamRarity)
                putExtra("description", khodamDescription)
            }
        }
    }
}
