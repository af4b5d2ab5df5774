package com.peltalio.khodamku.Utils

import android.content.Context
import android.provider.Settings

fun getDeviceId(context: Context): String {
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

class SharedPreferencesHandler(context: Context) {
    private val preferences = context.getSharedPreferences("khodamku", Context.MODE_PRIVATE)

    fun getKey(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun getKey(key: String, default: Int): Int = preferences.getInt(key, default)

    fun setKey(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun setKey(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
}
