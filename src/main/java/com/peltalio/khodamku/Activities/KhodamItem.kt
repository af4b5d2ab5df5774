/*
 * An immutable record with five string fields that describe one khodam entry.
 */
package com.peltalio.khodamku.Activities

data class KhodamItem(
    val name: String,
    val khodam_name: String,
    val khodam_image: String,
    val khodam_rarity: String,
    val khodam_description: String
)
