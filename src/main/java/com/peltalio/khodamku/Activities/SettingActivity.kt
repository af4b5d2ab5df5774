package com.peltalio.khodamku.Activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.peltalio.khodamku.Utils.getAppVersion_API
import com.peltalio.khodamku.Utils.getDeviceId
import com.peltalio.khodamku.ui.theme.KhodamkuTheme

class SettingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            KhodamkuTheme(true) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    SettingScreen(onBack = { finish() })
                }
            }
        }
    }
}

@Composable
fun SettingScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Null until the server answers; a count of -1 means the check failed.
    val newestVersion by produceState<Pair<Int, String>?>(null) {
        value = getAppVersion_API(getDeviceId(context))
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            IconWithLabel(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", onBack)
            TitleText("Pengaturan")
        }
        // The same "2.0" that the API calls send.
        Text("Versi aplikasi: 2.0")
        Text(
            when {
                newestVersion == null -> "Memeriksa versi terbaru.."
                newestVersion?.first == -1 -> "Gagal memeriksa versi terbaru"
                else -> "Versi terbaru: ${newestVersion?.second}"
            }
        )
    }
}
