/*
 * Shows a device's past results as a list on a dark-themed Compose screen. The activity builds the
 * UI first, then asks the view model to load entries for the id from getDeviceId. HistoryScreen
 * collects the view model's loading flag and item list and hands them to KhodamListScreen, which
 * shows loading text, empty text or a LazyColumn of KhodamRow entries. Refresh goes back through
 * the same view model.
 */
package com.peltalio.khodamku.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.peltalio.khodamku.Utils.getDeviceId
import com.peltalio.khodamku.ui.theme.KhodamkuTheme

class HistoryActivity : ComponentActivity() {
    /**
     * viewModels() keeps this instance across configuration changes, but onCreate still calls
     * loadHistory again on every recreation.
     */
    private val viewModel: HistoryViewModel by viewModels()

    companion object {
        // The intent carries no extras, because the device id is read inside the activity.
        fun newIntent(context: Context): Intent = Intent(context, HistoryActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The UI is set before loading starts; isLoading begins true, so the first frame shows the
        // loading text.
        setContent {
            KhodamkuTheme(
                darkTheme = true
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Closing is passed in as a callback, so the composable never holds the
                    // activity itself.
                    HistoryScreen(
                        viewModel = viewModel,
                        onFinishActivity = { finish() }
                    )
                }
            }
        }
        
        // Load history data
        val deviceID = getDeviceId(this)
        // This call returns at once; the list appears later, when the view model's flows change.
        viewModel.loadHistory(deviceID)
    }
}

@Composable
fun HistoryScreen(viewModel: HistoryViewModel, onFinishActivity: () -> Unit) {
    val context = LocalContext.current
    // collectAsState recomposes the screen each time either flow emits a new value.
    val isLoading by viewModel.isLoading.collectAsState()
    val historyItems by viewModel.historyItems.collectAsState()

    KhodamListScreen(
        title = "Riwayat",
        isLoading = isLoading,
        isEmpty = historyItems.isEmpty(),
        emptyText = "Belum ada riwayat, nak. Terawang dirimu dulu!",
        onBack = onFinishActivity,
        onRefresh = { viewModel.refreshHistory(getDeviceId(context)) }
    ) {
        // One row per entry, in the order the list holds them.
        items(historyItems) { item ->
            KhodamRow(item.imageUrl, item.name, item.khodam, item.date)
        }
    }
}

/**
 * The frame that the history and the leaderboard share: back and refresh above, then the loading
 * text, the empty text or the list.
 */
@Composable
fun KhodamListScreen(
    title: String,
    isLoading: Boolean,
    isEmpty: Boolean,
    emptyText: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    content: LazyListScope.() -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // SpaceBetween pins back to the start and refresh to the end, with the title between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconWithLabel(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", onBack)
            TitleText(title)
            IconWithLabel(Icons.Default.Refresh, "Muat ulang", onRefresh)
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Order matters: loading is checked before empty, so the empty text shows only after a
        // load has finished with no entries.
        when {
            isLoading -> Text("Sabar nak, aki sedang membuka catatan..")
            isEmpty -> Text(emptyText)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        }
    }
}

@Composable
fun KhodamRow(imageUrl: String, vararg lines: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        KhodamImage(imageUrl, Modifier.size(64.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            lines.forEach { line -> Text(line) }
        }
    }
}
