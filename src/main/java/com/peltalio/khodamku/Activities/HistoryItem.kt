/*
 * One history entry as shown on screen; every field is a plain string.
 */
package com.peltalio.khodamku.Activities

data class HistoryItem(
    val date: String,
    val name: String,
    val khodam: String,
    val imageUrl: String
)
