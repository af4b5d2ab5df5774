package com.peltalio.khodamku.Activities

// Data class untuk leaderboard item
data class LeaderboardItem(
    val date: String,
    val name: String,
    val khodam: String,
    val imageUrl: String,
    val rarity: String
)
