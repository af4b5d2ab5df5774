/*
 * Shows a ranked leaderboard. The activity sets up Compose content bound to a
 * LeaderboardViewModel, then asks it to load entries for this device's id. The screen collects the
 * view model's loading flag and item list as Compose state, so each new value re-renders the list.
 * The refresh action goes back to the view model, and the back action calls finish().
 */
package com.peltalio.khodamku.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.peltalio.khodamku.Utils.getDeviceId
import com.peltalio.khodamku.ui.theme.KhodamkuTheme

class LeaderboardActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance survives configuration changes, but
     * onCreate still runs again and starts a new load.
     */
    private val viewModel: LeaderboardViewModel by viewModels()

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, LeaderboardActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            KhodamkuTheme(true) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    LeaderboardScreen(
                        viewModel = viewModel,
                        onBack = { finish() }
                    )
                }
            }
        }

        // The load starts after setContent. Because isLoading begins as true, the loading state
        // shows until the first result arrives.
        val id = getDeviceId(this)
        viewModel.loadLeaderboard(id)
    }
}

@Composable
fun LeaderboardScreen(viewModel: LeaderboardViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val isLoading by viewModel.isLoading.collectAsState()
    val leaderboardItems by viewModel.leaderboardItems.collectAsState()

    KhodamListScreen(
        title = "Leaderboard",
        isLoading = isLoading,
        isEmpty = leaderboardItems.isEmpty(),
        emptyText = "Leaderboard masih kosong, nak.",
        onBack = onBack,
        onRefresh = { viewModel.refreshLeaderboard(getDeviceId(context)) }
    ) {
        // Ranks come from list position, not from the data: index 0 is shown as "#1 name" and
        // index 4 as "#5 name".
        itemsIndexed(leaderboardItems) { index, item ->
            KhodamRow(item.imageUrl, "#${index + 1} ${item.name}", item.khodam, "LEVEL ${item.rarity}", item.date)
        }
    }
}
