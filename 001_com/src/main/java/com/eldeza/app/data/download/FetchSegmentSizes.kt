/*
 * Downloads a batch of segments concurrently, one async task per URL and file pair, and returns
 * the sizes in batch order.
 */
package com.eldeza.app.data.download

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import okhttp3.HttpUrl

/**
 * zip drops extra entries when the lists differ in length; awaitAll throws if any download fails.
 */
private suspend fun CoroutineScope.fetchSegmentSizes(
    batch: List<HttpUrl>,
    parts: List<File>,
    credentialOrigin: HttpUrl,
    encryption: HlsDownloader.SegmentCipher?,
): List<Long> = batch.zip(parts).map { (segment, file) ->
    async { fetchSegmentSize(file, segment, credentialOrigin, encryption) }
}.awaitAll()
