package com.peltalio.khodamku.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.peltalio.khodamku.Utils.getDeviceId
import com.peltalio.khodamku.ui.theme.KhodamkuTheme

class HistoryActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same instance across rotation, so its loaded list survives
     * recreation.
     */
    private val viewModel: HistoryViewModel by viewModels()

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, HistoryActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            // darkTheme is fixed to true, so the system light/dark setting is ignored.
            KhodamkuTheme(
                darkTheme = true
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    HistoryScreen(
                        viewModel = viewModel,
                        onFinishActivity = { finish() }
                    )
                }
            }
        }
        
        // Load history data
        val deviceID = getDeviceId(this)
        // This runs on every onCreate, including recreation, so history is fetched again each
        // time.
        viewModel.loadHistory(deviceID)
    }
}
