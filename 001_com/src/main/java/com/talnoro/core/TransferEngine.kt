/*
 * Downloads HTTP resources with OkHttp: it can probe a resource's size, fetch an inclusive byte
 * range into a FileChannel with retries, or fetch a whole body into a file. Every request goes
 * through execute, which does four things: it records the call in a shared set so cancel can abort
 * it by task and lane, turns 401, 403 and 429 into SourceRejected, hands the open response to a
 * reader lambda and closes it afterwards. range, size and whole rethrow SourceRejected and
 * coroutine cancellation. size and whole turn other IOExceptions into null or false, while range
 * retries them.
 */
package com.talnoro.core

import com.eldeza.app.util.Log
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// Downloads over OkHttp and tracks running calls so they can be cancelled by task and lane.
class TransferEngine(private val client: () -> OkHttpClient) {
    /**
     * COMPLETE means every requested byte was written, NO_RANGE means the server answered a range
     * request with a full 200 body, and FAILED covers bad responses and exhausted retries.
     */
    enum class Result { COMPLETE, NO_RANGE, FAILED }

    /**
     * Data-class equality lets execute remove exactly the entry it added.
     */
    private data class Running(val task: Long, val lane: String, val call: Call)
    /**
     * Positions are inclusive and total is null when the server reports it as unknown.
     */
    private data class Interval(val first: Long, val last: Long, val total: Long?)
    /**
     * Thrown from the read loop when the preempt flag is set, so the current connection is dropped
     * and the range is requested again from the received offset.
     */
    private class ReconnectRequested : IOException()
    /**
     * A concurrent set, because request coroutines add and remove entries while cancel may be
     * iterating from another thread.
     */
    private val running = ConcurrentHashMap.newKeySet<Running>()

    /**
     * A null lane matches every lane of the task, and filter snapshots the matches before any call
     * is cancelled.
     */
    fun cancel(task: Long, lane: String? = null) {
        running.filter { it.task == task && (lane == null || it.lane == lane) }.forEach { it.call.cancel() }
    }

    /**
     * Caller headers go first, then identity encoding is forced so body bytes map one-to-one onto
     * file offsets, and any caller Range is stripped so each request sets its own.
     */
    private fun newRequestBuilder(url: String, headers: Map<String, String>): Request.Builder =
        Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
        }.header("Accept-Encoding", "identity").removeHeader("Range")

    private suspend fun <T> execute(task: Long, lane: String, request: Request, read: suspend (Response) -> T): T = coroutineScope {
        val call = client().newCall(request)
        val item = Running(task, lane, call)
        running += item
        // Started undispatched so it is already waiting before the call is enqueued; when the
        // scope is cancelled its finally cancels the call, which also unblocks a body read that is
        // blocked inside read.
        val guard = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                @Suppress("BlockingMethodInNonBlockingContext")
                call.cancel()
            }
        }
        try {
            // A cancelled coroutine must close the late response immediately.
            val response = suspendCancellableCoroutine<Response> { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // A cancelled continuation is not resumed again.
                        if (!cont.isCancelled) cont.resumeWithException(e)
                    }
                    override fun onResponse(call: Call, response: Response) {
                        // If the continuation was cancelled, the handler closes a response that
                        // arrives late, so its connection is released.
                        cont.resume(response) { _, r, _ -> r.close() }
                    }
                })
            }
            response.use { response ->
                if (response.code == 401 || response.code == 403 || response.code == 429) throw SourceRejected(response.code)
                read(response)
            }
        } finally {
            // Without this, coroutineScope would wait forever on the guard; cancelling it also
            // runs call.cancel, after the response is already closed.
            guard.cancel()
            running.remove(item)
        }
    }

    // Parses "bytes first-last/total"; a total of "*" stays null.
    private fun parseContentRange(text: String?): Interval? {
        // For example, "bytes 0-0/5000" splits into bytes, 0, 0 and 5000, while any extra space
        // gives a different count and yields null.
        val parts = text?.trim()?.split(' ', '-', '/') ?: return null
        if (parts.size != 4 || !parts[0].equals("bytes", true)) return null
        val first = parts[1].toLongOrNull() ?: return null
        val last = parts[2].toLongOrNull() ?: return null
        val total = if (parts[3] == "*") null else parts[3].toLongOrNull() ?: return null
        // For example, "bytes 5-9/9" is rejected because total must exceed the last position.
        return Interval(first, last, total).takeIf { first >= 0 && last >= first && (total == null || total > last) }
    }

    // Tries a one-byte range request first, then HEAD.
    suspend fun size(url: String, headers: Map<String, String>): Long? = withContext(Dispatchers.IO) {
        try {
            // The requests run in order and the first non-null size wins, so HEAD is sent only
            // when the range probe gives nothing.
            listOf(
                newRequestBuilder(url, headers).header("Range", "bytes=0-0").build(),
                newRequestBuilder(url, headers).head().build()
            ).forEach { request ->
                val measured = execute(-1, "size", request) { response ->
                    val type = response.header("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
                    // HTML or XHTML answers count as an unknown size rather than a measurement.
                    if (type in setOf("text/html", "application/xhtml+xml")) return@execute null
                    when (response.code) {
                        // A 200 means the server ignored the range, so Content-Length is the full
                        // size.
                        200 -> response.header("Content-Length")?.toLongOrNull()?.takeIf { it >= 0 }
                        206 -> parseContentRange(response.header("Content-Range"))?.takeIf {
                            // The total is trusted only when the server returned exactly byte 0;
                            // for example, "bytes 0-0/5000" yields 5000.
                            it.first == 0L && it.last == 0L
                        }?.total
                        else -> null
                    }
                }
                if (measured != null) return@withContext measured
            }
            null
        } catch (error: IOException) {
            // If the failure came from cancellation, this rethrows it instead of reporting an
            // unknown size.
            currentCoroutineContext().ensureActive()
            if (error is SourceRejected) throw error
            null
        }
    }

    /**
     * Returns FAILED so that call sites can log and return in one expression.
     */
    private fun logFailure(
        task: Long, lane: String, received: Long, length: Long, failure: String
    ): Result {
        Log.w(
            "Talnoro-Transfer",
            "task=$task lane=$lane received=$received/$length failure=$failure"
        )
        return Result.FAILED
    }

    // Retries resume after the bytes already written.
    suspend fun range(
        task: Long,
        url: String,
        first: Long,
        last: Long,
        channel: FileChannel,
        destination: Long,
        headers: Map<String, String>,
        preempt: AtomicBoolean?,
        digest: MessageDigest?,
        lane: String,
        progress: suspend (Long) -> Unit
    ): Result = withContext(Dispatchers.IO) {
        // The bound on last keeps last - first + 1 from overflowing.
        require(first >= 0 && last >= first && last < Long.MAX_VALUE && destination >= 0)
        val length = last - first + 1
        var received = 0L
        var retries = 0
        while (retries < 4) {
            currentCoroutineContext().ensureActive()
            // Records the progress at the start of this attempt so the catch can tell whether a
            // reconnect moved forward.
            val attemptStart = received
            try {
                // For example, with first 100, last 199 and 40 bytes received, this asks for
                // bytes=140-199.
                val request = newRequestBuilder(url, headers).header("Range", "bytes=${first + received}-$last").build()
                // Any Result returned from the reader ends the loop, and only an IOException leads
                // to another attempt.
                return@withContext execute(task, lane, request) { response ->
                    if (response.code == 200) return@execute Result.NO_RANGE
                    if (response.code != 206) {
                        return@execute logFailure(
                            task, lane, received, length, "http-${response.code}"
                        )
                    }
                    val interval = parseContentRange(response.header("Content-Range"))
                        ?: return@execute logFailure(
                            task, lane, received, length, "missing-range"
                        )
                    // The server must start at the resume offset and end at last, or the bytes
                    // would land at the wrong file positions.
                    if (interval.first != first + received || interval.last != last) {
                        return@execute logFailure(
                            task, lane, received, length, "range-mismatch"
                        )
                    }
                    // Only identity-encoded bodies are accepted.
                    response.header("Content-Encoding")?.takeUnless { it.equals("identity", true) }
                        ?.let { return@execute Result.FAILED }
                    val body = response.body ?: return@execute Result.FAILED
                    val remote = body.contentLength()
                    // An unknown body length of -1 is accepted, and a known one must equal the
                    // bytes still missing.
                    if (remote >= 0 && remote != length - received) {
                        return@execute logFailure(
                            task, lane, received, length, "length-mismatch"
                        )
                    }
                    val input = body.byteStream()
                    val buffer = ByteArray(64 * 1024)
                    while (received < length) {
                        currentCoroutineContext().ensureActive()
                        // getAndSet clears the flag, so one request triggers one reconnect.
                        if (preempt?.getAndSet(false) == true) throw ReconnectRequested()
                        // readNBytes blocks until it has the asked count or reaches end of stream,
                        // so 0 here means the body ended early.
                        val read = input.readNBytes(buffer, 0, minOf(buffer.size.toLong(), length - received).toInt())
                        if (read == 0) throw EOFException("Incomplete response")
                        val chunk = ByteBuffer.wrap(buffer, 0, read)
                        // Positional writes neither use nor move the channel's own position, and
                        // each chunk lands at destination plus its offset within the range.
                        var cursor = destination + received
                        while (chunk.hasRemaining()) {
                            val wrote = channel.write(chunk, cursor)
                            if (wrote <= 0) throw IOException("No disk progress")
                            cursor += wrote
                        }
                        // The digest is updated only after the bytes are on disk and in stream
                        // order, so across resumed attempts it covers first through last once.
                        digest?.update(buffer, 0, read)
                        received += read
                        // progress receives the size of each chunk, not a running total.
                        progress(read.toLong())
                    }
                    Result.COMPLETE
                }
            } catch (error: IOException) {
                currentCoroutineContext().ensureActive()
                if (error is SourceRejected) throw error
                // An error raised after the last byte arrived, for example while closing, still
                // counts as success.
                if (received == length) return@withContext Result.COMPLETE
                // The flag is checked again because it may have been set while some other error
                // was being thrown.
                val reconnect = error is ReconnectRequested || preempt?.getAndSet(false) == true
                // A reconnect that made progress does not use up a retry.
                if (!reconnect || received == attemptStart) retries++
                Log.w(
                    "Talnoro-Transfer",
                    "task=$task lane=$lane received=$received/$length retry=$retries " +
                        "reconnect=$reconnect error=${error.javaClass.simpleName}"
                )
                // Ordinary failures back off 150, 300 and 450 ms, while reconnects go again at
                // once, and there is no wait after the fourth counted failure.
                if (retries < 4 && !reconnect) delay(150L * retries)
            }
        }
        // Reached only after four attempts were counted as failures.
        Result.FAILED
    }

    /**
     * Fetches the body with a plain GET and writes it over the file from the start, returning true
     * only when the byte counts agree with both the server and expected.
     */
    suspend fun whole(
        task: Long,
        url: String,
        file: File,
        headers: Map<String, String>,
        expected: Long,
        progress: suspend (Long) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            execute(task, "", newRequestBuilder(url, headers).build()) { response ->
                if (response.code != 200) return@execute false
                val body = response.body ?: return@execute false
                val remote = body.contentLength()
                // An expected of 0 or less means no size is known, and -1 from contentLength means
                // the server did not say.
                if (expected > 0 && remote >= 0 && expected != remote) return@execute false
                file.parentFile?.mkdirs()
                BufferedOutputStream(FileOutputStream(file), 256 * 1024).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var received = 0L
                    val input = body.byteStream()
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Stop once more bytes arrive than expected.
                        if (expected > 0 && received + read > expected) return@execute false
                        output.write(buffer, 0, read)
                        received += read
                        progress(read.toLong())
                    }
                    (remote < 0 || received == remote) && (expected <= 0 || received == expected)
                }
            }
        } catch (error: IOException) {
            // Cancellation is rethrown rather than reported as false.
            currentCoroutineContext().ensureActive()
            if (error is SourceRejected) throw error
            false
        }
    }
}
