/*
 * Measures how fast GitHub downloads come through the direct route and each mirror prefix, and
 * publishes the progress to a state flow. ensureFresh gates a background refresh to once per 24
 * hours and to one run at a time, marks the snapshot as probing, then launches refreshMirrors on
 * its own IO scope. probeResults probes every distinct candidate in parallel with a download of
 * the start of a repository archive. activePrefix reads the fastest prefix already saved in
 * settings, or empty for direct.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.update.UpdateChecker
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * GitHub 下载镜像：镜像是加在 GitHub 下载地址前面的前缀（空串表示直连）。
 * [activePrefix] 取设置里记下的最快镜像；[PRESETS] 为可轮换的镜像前缀。
 * [ensureFresh] 每天一次在后台测速（`refreshMirrors`），记下最快的前缀。
 */
object GitHubMirror {
    /** 可轮换的镜像前缀（除 [activePrefix] 外再试的）。 */
    val PRESETS: List<String> = emptyList()

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day.
     */
    private const val PROBE_INTERVAL_MS = 24 * 3600 * 1000L
    /**
     * 256 × 1024 = 262,144 bytes are read per probe.
     */
    private const val PROBE_BYTES = 256 * 1024
    private val PROBE_URL = "https://github.com/${UpdateChecker.REPO}/archive/refs/heads/main.zip"
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later refreshes can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 一个前缀的测速结果；失败时 [pingMs]/[speedBps] 为 null。 */
    data class ProbeResult(val prefix: String, val ok: Boolean, val pingMs: Long?, val speedBps: Long?)

    data class Snapshot(val probing: Boolean, val results: List<ProbeResult>)

    /**
     * Snapshot state shared with refreshMirrors; ensureFresh only sets probing to true.
     */
    internal val _snapshot = MutableStateFlow(Snapshot(false, emptyList()))
    internal val refreshing = AtomicBoolean(false)

    /** 当前使用的镜像前缀；没有测得的镜像时为空串（直连）。 */
    fun activePrefix(): String = SettingsRepository().githubMirrorFastest.orEmpty()

    /** 上次测速已过一天（或从未测过）且没有测速在进行时，在后台重新测速。 */
    fun ensureFresh() {
        // The interval check comes first, so a fresh result skips the atomic flag entirely.
        if (System.currentTimeMillis() - SettingsRepository().githubMirrorProbedAt < PROBE_INTERVAL_MS) return
        // compareAndSet lets only one caller start a refresh while refreshing is true.
        if (!refreshing.compareAndSet(false, true)) return
        // probing is set before the launch so observers see it as soon as ensureFresh returns.
        _snapshot.update { it.copy(probing = true) }
        scope.launch { refreshMirrors() }
    }

    /** 直连与各镜像并行测速：响应头到达的时间为 ping，读前 [PROBE_BYTES] 字节的速度为速度。 */
    suspend fun probeResults(): List<ProbeResult> = coroutineScope {
        (listOf("") + PRESETS).distinct().map { prefix -> async(Dispatchers.IO) { probe(prefix) } }.awaitAll()
    }

    /**
     * Any exception, from connecting through reading, yields a failed result with neither ping nor
     * speed.
     */
    private fun probe(prefix: String): ProbeResult = runCatching {
        val start = System.nanoTime()
        // execute returns once the response headers arrive, so the time up to here is the ping.
        HttpClients.downloadClient().newCall(Request.Builder().url(prefix + PROBE_URL).build()).execute().use { resp ->
            val pingMs = (System.nanoTime() - start) / 1_000_000
            // A non-2xx reply keeps the measured ping but reports no speed.
            if (!resp.isSuccessful) return ProbeResult(prefix, false, pingMs, null)
            val readStart = System.nanoTime()
            val input = resp.body!!.byteStream()
            val buf = ByteArray(16 * 1024)
            var read = 0L
            // The loop can overshoot by up to one buffer less a byte, since each read may return
            // up to 16 KiB; it stops early at end of stream.
            while (read < PROBE_BYTES) {
                val n = input.read(buf)
                if (n < 0) break
                read += n
            }
            // Elapsed time is floored at 1 ms to avoid dividing by zero; e.g. 262,144 bytes in 0.5
            // s give 524,288 bytes per second.
            val secs = maxOf(System.nanoTime() - readStart, 1_000_000L) / 1e9
            ProbeResult(prefix, true, pingMs, (read / secs).toLong())
        }
    }.getOrElse { ProbeResult(prefix, false, null, null) }
}
