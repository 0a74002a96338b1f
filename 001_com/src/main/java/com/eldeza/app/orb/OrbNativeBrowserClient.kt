/*
 * Drives a separate browser process through a shared directory. Each operation is written as a
 * JSON request file under browser-requests, named by a fresh UUID, and its reply is polled from a
 * file with the same name under browser-results. Every request carries the browser's current
 * generation, which is read from a text file. When a session variable is set, that generation must
 * also be confirmed by a ready flag holding session:generation. Polling stops with
 * OrbNativeBrowserRestarted once the generation changes. Public operations follow one order:
 * readyGeneration, publish, poll through next or replyWithin, then release in finally.
 */
package com.eldeza.app.orb

import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class OrbNativeBrowserClient(private val data: File) {
    private val requests = File(data, "browser-requests")
    private val results = File(data, "browser-results")
    private val generationFile = File(data, "native-browser-generation.txt")
    private val readyFile = File(data, "native-browser-ready.flag")
    /**
     * Null when the variable is absent or blank. In that case readiness rests on the generation
     * file alone, and the ready flag is never checked.
     */
    private val session = System.getenv("SHIQU_NATIVE_SESSION")?.takeIf { it.isNotBlank() }

    internal fun randomUuid(): String = UUID.randomUUID().toString()

    internal fun readGeneration(): String? {
        if (!generationFile.isFile) return null
        val value = generationFile.readText().trim()
        // Accepts 32 to 36 hex digits or dashes, so both the bare and the dashed UUID forms pass.
        // Any other content throws rather than returning null.
        if (!value.matches(Regex("[0-9a-fA-F-]{32,36}"))) throw IllegalStateException("来源窗口状态尚未就绪，请重试")
        return value
    }

    internal fun readReadyGeneration(): String? {
        val current = readGeneration() ?: return null
        // With session s1 and generation G, the flag must read exactly s1:G. A flag left by
        // another session or an older generation counts as not ready.
        if (!readyFile.isFile || readyFile.readText().trim() != "$session:$current") return null
        // Read both files again so a restart in between is not mistaken for a ready window.
        return if (readGeneration() == current && readyFile.isFile && readyFile.readText().trim() == "$session:$current") current else null
    }

    private suspend fun readyGeneration(): String? {
        if (session == null) return withContext(Dispatchers.IO) { readGeneration() }
        // Polls every 35 ms for up to 8 seconds. On timeout the block yields null, which the elvis
        // turns into an IllegalStateException.
        return withTimeoutOrNull(8_000) {
            var value: String? = null
            while (true) {
                value = withContext(Dispatchers.IO) { readReadyGeneration() }
                if (value != null) break
                delay(35)
            }
            value
        } ?: throw IllegalStateException("来源窗口尚未就绪，请稍后重试")
    }

    internal fun requireGeneration(generation: String?) {
        val current = if (session == null) readGeneration() else readReadyGeneration()
        // A null generation matches only while no generation is readable. Any mismatch raises the
        // restart exception, including the generation file disappearing or the flag no longer
        // matching.
        if (current != generation) throw OrbNativeBrowserRestarted()
    }

    internal fun request(id: String, operation: String, generation: String?): JSONObject = JSONObject().put("id", id).put("operation", operation).apply { if (generation != null) put("generation", generation) }
    internal fun publish(request: JSONObject): String {
        val id = request.getString("id")
        // Only the dashed 36-character form is accepted, which is the form randomUuid produces.
        require(id.matches(Regex("[0-9a-fA-F-]{36}"))); requests.mkdirs()
        // The JSON is written to a .tmp sibling and then renamed, so the .json name appears only
        // after its content is fully written.
        val target = File(requests, "$id.json"); val temporary = File(requests, "$id.tmp"); temporary.writeText(request.toString())
        // Falls back to a plain replacing move when the file system cannot move atomically.
        try { Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
        catch (e: AtomicMoveNotSupportedException) { Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        return id
    }
    internal suspend fun next(id: String, generation: String?): JSONObject {
        val file = File(results, "$id.json")
        // The generation is checked on every pass before the result file is read, so a restart
        // ends the wait even if an old reply is still present. Each result file is deleted once
        // parsed, so a reply is consumed only once.
        while (currentCoroutineContext().isActive) {
            withContext(Dispatchers.IO) {
                requireGeneration(generation)
                if (file.isFile) JSONObject(file.readText()).also { file.delete() } else null
            }?.let { return it }
            delay(35)
        }
        // Reached only after the coroutine stops being active.
        throw CancellationException()
    }
    private suspend fun replyWithin(key: String, generation: String?, timeoutMs: Long): JSONObject =
        withTimeoutOrNull(timeoutMs) { next(key, generation) } ?: throw IOException("来源窗口长时间没有响应，本次操作已停止")
    /**
     * Deletes the request and result files for one id, including their temporary names, inside
     * recoverOrbIo.
     */
    private fun cleanupRequest(id: String) {
        recoverOrbIo {
            File(requests, "$id.json").delete(); File(requests, "$id.tmp").delete(); File(results, "$id.json").delete(); File(results, "$id.json.tmp").delete()
        }
    }
    private suspend fun release(key: String) {
        // NonCancellable lets the release and cleanup still run after the caller was cancelled or
        // timed out, which is when these finally blocks run. The release request gets its own id,
        // names the finished request in origin, and carries no generation.
        withContext(NonCancellable + Dispatchers.IO) {
            recoverOrbIo { publish(JSONObject().put("id", randomUuid()).put("operation", "release").put("origin", key)) }
            cleanupRequest(key)
        }
    }

    suspend fun extract(url: String, ready: String, source: String, timeoutMs: Long, pollMs: Long, scripts: List<String>): String? {
        val id = randomUuid(); val generation = readyGeneration()
        return try {
            withContext(Dispatchers.IO) {
                publish(request(id, "extract", generation).put("url", url).put("ready", ready).put("source", source).put("timeoutMs", timeoutMs).put("pollMs", pollMs).put("scripts", JSONArray(scripts)))
            }
            // Allows 3 seconds beyond the browser's own timeoutMs. On expiry this returns null
            // instead of throwing, and a reply without a value gives an empty string.
            withTimeoutOrNull(timeoutMs + 3_000) { next(id, generation).optString("value") }
        } finally { release(id) }
    }

    suspend fun login(url: String, domains: List<String>, title: String, autoCheck: Boolean, save: suspend (OrbBrowserCapture) -> Unit): Boolean {
        require(OrbLoginPolicy.allowedPage(url, domains)) { "登录来源不匹配" }
        val id = randomUuid(); val generation = readyGeneration(); var saved = false
        try {
            withContext(Dispatchers.IO) {
                publish(request(id, "login", generation).put("url", url).put("domains", JSONArray(domains)).put("title", title).put("autoCheck", autoCheck))
            }
            // Waits up to 15 minutes for a single reply. Only status complete saves the filtered
            // capture, and any other status returns false. The elvis fires only on timeout,
            // because the block always yields true.
            withTimeoutOrNull(900_000) {
                val reply = next(id, generation)
                if (reply.optString("status") == "complete") {
                    save(filterCapture(reply, domains))
                    saved = true
                }
                true
            } ?: throw IOException("登录等待超时，请重新打开来源")
            return saved
        } finally { release(id) }
    }

    suspend fun officialDownload(
        url: String,
        directory: File,
        code: String,
        loginOnly: Boolean,
        remember: Boolean,
        onOpened: (String) -> Unit,
        onProgress: (JSONObject) -> Unit,
    ): JSONObject {
        val parsed = URI(url)
        // Only https URLs on one fixed host with no user info are handed to the browser.
        require(parsed.scheme == "https" && parsed.host == "pan.baidu.com" && parsed.userInfo == null)
        val id = randomUuid(); val generation = readyGeneration()
        try {
            withContext(Dispatchers.IO) {
                publish(request(id, "official_download", generation).put("url", url).put("directory", directory.absolutePath).put("code", code).put("loginOnly", loginOnly).put("remember", remember))
            }
            onOpened(id)
            var currentStatus = ""
            var statusAt = System.nanoTime()
            while (true) {
                if (!currentCoroutineContext().isActive) throw CancellationException()
                val state = replyWithin(id, generation, 30_000)
                // loading and resolving are merged into recognition, so switching between them
                // does not restart that timer.
                val optString = state.optString("status"); val status = when (optString) { "loading", "resolving" -> "recognition"; else -> optString }
                if (status != currentStatus) { currentStatus = status; statusAt = System.nanoTime() }
                // Each status gets its own window, measured from when it first appeared: 15
                // minutes while waiting for the user, 2 minutes for recognition, and unbounded
                // otherwise. For example, recognition first seen at t=0 fails on the first reply
                // at or after 120000 ms. Each poll separately gives up after 30 seconds without
                // any reply.
                val limitMs = when (currentStatus) { "login_required", "selection_required" -> 900_000L; "recognition" -> 120_000L; else -> Long.MAX_VALUE }
                if ((System.nanoTime() - statusAt) / 1_000_000 >= limitMs) throw IOException("等待来源超时，请重新打开任务继续")
                // Terminal states are checked against the raw status, not the merged one, and are
                // returned only after onProgress has seen them.
                onProgress(state); if (state.optString("status") in setOf("rate_limited", "restricted", "login_complete", "complete", "error", "source_paused", "cancelled")) return state
            }
        } finally { release(id) }
    }

    suspend fun officialLogout() {
        val id = randomUuid(); val generation = readyGeneration()
        try {
            withContext(Dispatchers.IO) { publish(request(id, "official_logout", generation)) }
            val reply = replyWithin(id, generation, 15_000)
            if (reply.optString("status") != "logout_complete") throw IllegalStateException("来源登录状态未能清理")
        } finally { release(id) }
    }

    suspend fun officialControl(target: String, action: String): Boolean {
        // Only four actions are accepted. The reply is awaited for 4 seconds, and a missing value
        // reads as false.
        require(action in listOf("pause", "resume", "cancel", "show")); val requestId = randomUuid(); val generation = readyGeneration()
        return try { withContext(Dispatchers.IO) { publish(request(requestId, "official_control", generation).put("target", target).put("action", action)) }; replyWithin(requestId, generation, 4_000).optBoolean("value") }
        finally { release(requestId) }
    }

    suspend fun clearCookies(domains: List<String>, url: String) {
        val requestId = randomUuid(); val generation = readyGeneration()
        try {
            withContext(Dispatchers.IO) { publish(request(requestId, "clear_cookies", generation).put("domains", JSONArray(domains)).put("url", url)) }
            val reply = replyWithin(requestId, generation, 8_000)
            // Requires both status complete and a true value; anything else throws.
            if (reply.optString("status") != "complete" || !reply.optBoolean("value")) throw IllegalStateException("此来源的浏览器登录状态尚未清理，请重试")
        } finally { release(requestId) }
    }
    companion object {
        fun filterCapture(reply: JSONObject, domains: List<String>): OrbBrowserCapture {
            // Prefers url and falls back to pageUrl. That page must pass
            // OrbLoginPolicy.allowedPage for the same domains, or require throws.
            val pageUrl = reply.optString("url", reply.optString("pageUrl"))
            require(OrbLoginPolicy.allowedPage(pageUrl, domains)) { "请在对应来源的官方网页完成登录" }
            val items = reply.optJSONArray("cookies") ?: JSONArray()
            // Keeps only cookies whose domain passes domainMatches and whose name is non-blank, at
            // most 1024 characters, and free of control characters, space, semicolon and equals.
            // The value must be at most 16384 characters with no CR, LF or NUL. Kept cookies are
            // rebuilt with path defaulting to / and expires to -1.
            val cookies = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
                .filter { cookie -> val name = cookie.optString("name"); val value = cookie.optString("value"); OrbLoginPolicy.domainMatches(cookie.optString("domain"), domains) && name.isNotBlank() && name.length <= 1024 && value.length <= 16384 && !name.contains(Regex("[\\x00-\\x20\\x7f;=]")) && !value.contains(Regex("[\\r\\n\\x00]")) }
                .map { cookie -> JSONObject().put("name", cookie.getString("name")).put("value", cookie.getString("value")).put("domain", cookie.getString("domain")).put("path", cookie.optString("path", "/")).put("secure", cookie.optBoolean("secure")).put("expires", cookie.optLong("expires", -1L)) }
            val stored = reply.optJSONObject("stored") ?: JSONObject()
            // xunleiCredential is kept only when the page passes allowedPage for the single domain
            // listed in the filter. For every key, only non-blank values of up to 16384 characters
            // survive.
            val token = listOf("authorToken", "token", "accessToken", "authorization", "Authorization", "xunleiCredential")
                .filter { it != "xunleiCredential" || OrbLoginPolicy.allowedPage(pageUrl, listOf("xunlei.com")) }
                .mapNotNull { key -> stored.optString(key).takeIf { it.isNotBlank() && it.length <= 16384 }?.let { key to it } }.toMap()
            return OrbBrowserCapture(cookies, token)
        }
    }
}
