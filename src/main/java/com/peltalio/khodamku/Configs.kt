package com.peltalio.khodamku

object Configs {
    // The API server's base URL, ending in "/". It points at the API stand-in on this machine
    // (stubs/api/KhodamApiServer.java); the system property "khodamku.api" or a test may point it
    // elsewhere.
    var BASE_API_ENDPOINT: String = System.getProperty("khodamku.api") ?: "http://localhost:8080/"
}
