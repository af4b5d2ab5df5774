/*
 * Keeps the history list and a loading flag as StateFlows that the screen collects. loadHistory
 * runs the fetch in viewModelScope and sets the flag around it.
 */
package com.peltalio.khodamku.Activities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peltalio.khodamku.Utils.getHistory_API
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HistoryViewModel : ViewModel() {
    private val _historyItems = MutableStateFlow<List<HistoryItem>>(emptyList())
    val historyItems: StateFlow<List<HistoryItem>> = _historyItems
    
    /**
     * Starts true so the screen shows loading before the first fetch finishes.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    fun loadHistory(deviceId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            val items = getHistory_API(deviceId)
            // The whole list is replaced, not merged.
            _historyItems.value = items
            _isLoading.value = false
        }
    }
    
    fun refreshHistory(deviceId: String) {
        // Refresh is exactly a new load.
        loadHistory(deviceId)
    }
}
