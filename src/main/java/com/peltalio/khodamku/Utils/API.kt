/*
 * Wraps each backend GET endpoint under BASE_API_ENDPOINT in a suspend function that switches to
 * the IO dispatcher, opens an HttpURLConnection and, on HTTP 200, reads the whole body as text and
 * parses it with org.json. Every function has the same shape: a non-200 status is turned into an
 * exception inside the try block, so the one catch logs it under the "[API]" tag and returns a
 * fallback value instead of throwing to the caller. The fallbacks differ per function: null, an
 * empty list, or Pair(-1, "error"). No state is kept between calls, and deviceId goes into the URL
 * path as given, without encoding.
 */
package com.peltalio.khodamku.Utils

import android.net.Uri
import android.util.Log
import com.peltalio.khodamku.Activities.HistoryItem
import com.peltalio.khodamku.Activities.KhodamItem
import com.peltalio.khodamku.Activities.LeaderboardItem
import com.peltalio.khodamku.Configs.BASE_API_ENDPOINT
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Only name is URL-encoded with Uri.encode, so spaces or slashes stay inside one path segment; for
 * example "a b/c" becomes "a%20b%2Fc". Returns null on any failure, including a missing JSON key,
 * because getJSONObject and getString throw JSONException, which the catch handles.
 */
suspend fun cekKhodam_API(name: String, deviceId: String): KhodamItem? {
    return withContext(Dispatchers.IO) {
        try {
            val url = URL("${BASE_API_ENDPOINT}cek-khodam/${Uri.encode(name)}/${deviceId}")
            val urlConnection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
            }

            urlConnection.let {
                // Reading responseCode is what actually sends the request, since HttpURLConnection
                // connects lazily.
                if (it.responseCode == HttpURLConnection.HTTP_OK) {
                    // use closes the reader, and with it the input stream, once the body has been
                    // read.
                    val response = it.inputStream.bufferedReader().use { reader -> reader.readText() }
                    val jsonResponse = JSONObject(response)

                    val khodamJson = jsonResponse.getJSONObject("khodam")
                    // The display name comes from the top-level response, not from the khodam
                    // object, and inside this block it shadows the name parameter.
                    val name = jsonResponse.getString("name")
                    val label = khodamJson.getString("label")
                    val image = khodamJson.getString("image")
                    val description = khodamJson.getString("description")
                    val rarity = khodamJson.getString("rarity")

                    return@withContext KhodamItem(name = name, khodam_name = label, khodam_image = image, khodam_description = description, khodam_rarity = rarity)
                } else {
                    // errorStream can be null when the server sent no error body, hence the safe
                    // call.
                    it.errorStream?.close()
                    // Thrown only so that every failure path ends in the single catch below.
                    throw Exception("Failed to fetch data: ${it.responseCode} - $url")
                }
            }
        } catch (e: Exception) {
            Log.e("[API]", "ERROR API CALL GETKHODAM", e)
            return@withContext null
        }
    }
}

/**
 * Returns an empty list on failure, so a caller cannot tell an error from a device with no
 * history.
 */
suspend fun getHistory_API(deviceId: String): List<HistoryItem> {
    return withContext(Dispatchers.IO) {
        try {
            val url = URL("${BASE_API_ENDPOINT}cek-history/${deviceId}")
            val urlConnection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
            }

            urlConnection.let {
                if (it.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = it.inputStream.bufferedReader().use { reader -> reader.readText() }
                    val jsonResponse = JSONObject(response)
                    val historyArray = jsonResponse.getJSONArray("history")

                    // List(n) fills in index order, so the server's ordering is kept, and an empty
                    // array gives an empty list. If one element lacks a field, the JSONException
                    // drops the whole result to an empty list.
                    return@withContext List(historyArray.length()) { index ->
                        val historyJson = historyArray.getJSONObject(index)
                        HistoryItem(
                            date = historyJson.getString("date"),
                            name = historyJson.getString("name"),
                            khodam = historyJson.getString("khodam"),
                            imageUrl = historyJson.getString("imageUrl")
                        )
                    }
                } else {
                    it.errorStream?.close()
                    throw Exception("Failed to fetch data: ${it.responseCode} - $url")
                }
            }
        } catch (e: Exception) {
            Log.e("[API]", "ERROR API CALL GETHISTORY", e)
            return@withContext emptyList<HistoryItem>()
        }
    }
}

/**
 * Same flow as getHistory_API, but the JSON key "request_date" maps to date and "khodam_rarity"
 * maps to rarity.
 */
suspend fun getLeaderboard_API(deviceId: String): List<LeaderboardItem> {
    return withContext(Dispatchers.IO) {
        try {
            val url = URL("${BASE_API_ENDPOINT}leaderboard/${deviceId}")
            val urlConnection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
            }

            urlConnection.let {
                if (it.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = it.inputStream.bufferedReader().use { reader -> reader.readText() }
                    val jsonResponse = JSONObject(response)
                    val leaderboardArray = jsonResponse.getJSONArray("leaderboard")

                    return@withContext List(leaderboardArray.length()) { index ->
                        val leaderboardJson = leaderboardArray.getJSONObject(index)
                        LeaderboardItem(
                            date = leaderboardJson.getString("request_date"),
                            name = leaderboardJson.getString("name"),
                            khodam = leaderboardJson.getString("khodam"),
                            imageUrl = leaderboardJson.getString("imageUrl"),
                            rarity = leaderboardJson.getString("khodam_rarity")
                        )
                    }
                } else {
                    it.errorStream?.close()
                    throw Exception("Failed to fetch data: ${it.responseCode} - $url")
                }
            }
        } catch (e: Exception) {
            Log.e("[API]", "ERROR API CALL GETHISTORY", e)
            return@withContext emptyList<LeaderboardItem>()
        }
    }
}

/**
 * Sends the fixed segment "2.0" after deviceId. Example: configs
 * {"version_count":5,"version_code":"2.1"} gives Pair(5, "2.1"), and any failure gives the
 * sentinel Pair(-1, "error").
 */
suspend fun getAppVersion_API(deviceId: String): Pair<Int, String> {
    return withContext(Dispatchers.IO) {
        try {
            val url = URL("${BASE_API_ENDPOINT}app-version/${deviceId}/2.0")
            val urlConnection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
            }

            urlConnection.let {
                if (it.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = it.inputStream.bufferedReader().use { reader -> reader.readText() }
                    val jsonResponse = JSONObject(response)
                    val configsObj = jsonResponse.getJSONObject("configs")

                    return@withContext Pair(configsObj.getInt("version_count"), configsObj.getString("version_code"))
                } else {
                    it.errorStream?.close()
                    throw Exception("Failed to fetch data: ${it.responseCode} - $url")
                }
            }
        } catch (e: Exception) {
            Log.e("[API]", "ERROR API CALL GETAPPVERSION", e)
            return@withContext Pair(-1, "error")
        }
    }
}

/**
 * Calls the first-time endpoint only for its side effect; the result is null on both success and
 * failure, so callers cannot use it to detect errors.
 */
suspend fun installReport_API(deviceId: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            val url = URL("${BASE_API_ENDPOINT}first-time/${deviceId}/2.0")
            val urlConnection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
            }

            urlConnection.let {
                if (it.responseCode == HttpURLConnection.HTTP_OK) {
                    // The response body is read and discarded
                    it.inputStream.bufferedReader().use { reader -> reader.readText() }
                    null
                } else {
                    it.errorStream?.close()
                    throw Exception("Failed to fetch data: ${it.responseCode} - $url")
                }
            }
        } catch (e: Exception) {
            Log.e("[API]", "ERROR API CALL GETAPPVERSION", e)
            null
        }
    }
}

/**
 * Same fire-and-report pattern as installReport_API, for the request-ads endpoint; the null result
 * carries no success signal.
 */
suspend fun adsRequest_API(deviceId: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            val url = URL("${BASE_API_ENDPOINT}request-ads/${deviceId}")
            val urlConnection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
            }

            urlConnection.let {
                if (it.responseCode == HttpURLConnection.HTTP_OK) {
                    // The response body is read and discarded
                    it.inputStream.bufferedReader().use { reader -> reader.readText() }
                    null
                } else {
                    it.errorStream?.close()
                    throw Exception("Failed to fetch data: ${it.responseCode} - $url")
                }
            }
        } catch (e: Exception) {
            Log.e("[API]", "ERROR API CALL ADSREQUEST", e)
            null
        }
    }
}
