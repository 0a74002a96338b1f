package com.eldeza.app.data.download

/**
 * Request URL plus the headers sent with it.
 */
data class DownloadSource(
    val url: String,
    val headers: Map<String, String>,
)
