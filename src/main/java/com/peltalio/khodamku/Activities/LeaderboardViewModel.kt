/*
 * Holds the screen's leaderboard state in two StateFlows, each exposed read-only and written only
 * inside this class.
 */
package com.peltalio.khodamku.Activities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peltalio.khodamku.Utils.getLeaderboard_API
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LeaderboardViewModel : ViewModel() {
    private val _leaderboardItems = MutableStateFlow<List<LeaderboardItem>>(emptyList())
    val leaderboardItems: StateFlow<List<LeaderboardItem>> = _leaderboardItems

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Each call launches its own coroutine, which sets loading, fetches the list for the given
     * device id, replaces the whole list and then clears loading. Overlapping calls are not
     * cancelled, so whichever finishes last sets the final list.
     */
    fun loadLeaderboard(deviceId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            val items = getLeaderboard_API(deviceId)
            _leaderboardItems.value = items
            _isLoading.value = false
        }
    }

    fun refreshLeaderboard(deviceId: String) {
        loadLeaderboard(deviceId)
    }

}
