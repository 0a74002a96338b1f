/*
 * Runs a loopback-only HTTP server through which a browser extension hands download requests to
 * the app. start binds the first free port in a fixed range, registers four routes and serves them
 * on a daemon thread pool; stop tears it down so that start can run again. Every route first
 * passes applyCors, then for POST routes the method and token checks, parses the JSON body, builds
 * a request for BrowserBridge and answers through respond. /ping gives out the random token that
 * later POSTs must echo in X-YunX-Token, and /hook holds its worker thread until a decision
 * arrives or the timeout passes.
 */
package com.eldeza.app.data.bridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.eldeza.app.util.Log
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * 浏览器扩展助手的**本机** HTTP 服务：让浏览器扩展把下载请求交给 YunX。
 *
 * - 只监听 127.0.0.1（环回地址）；端口在 [PORT_START, PORT_END] 之间取第一个可用的；
 * - `/ping` 返回 `{"app":"yunx","api":1,"token":...}`，供扩展握手取得 token；
 * - `/hook` 是劫持入口：把一次 [BrowserBridge.HookRequest] 交给 [BrowserBridge]，
 *   等待其决策后回传 `accept` / `cancel` / `return` 之一；超时等同 `return`；
 * - `/bili`、`/video` 把下载请求分发出去，只回传是否被接受；
 * - CORS：只放行 chrome-extension:// 与 moz-extension:// 来源，其它带 Origin 的
 *   请求一律 403；
 * - POST 请求须在 `X-YunX-Token` 头中带回与本进程 token 一致的口令。
 */
object BrowserBridgeServer {

    private const val TAG = "YunX-Bridge"
    /**
     * Both bounds are inclusive, so start tries ten ports, 37021 through 37030.
     */
    private const val PORT_START = 37021
    private const val PORT_END = 37030
    /** 单次 hook 等待决策的最长时长。 */
    private const val HOOK_TIMEOUT_MS = 120_000L

    /**
     * Volatile so that threads other than the one that ran start or stop see the current port; 0
     * means no server is bound.
     */
    @Volatile
    var port: Int = 0
        private set

    /** 本进程内的通道口令，对象初始化时随机生成一次。 */
    private val token: String = randomToken()

    /**
     * Lets only one concurrent caller of start proceed; it is reset whenever the server is not
     * running so a later start can retry.
     */
    private val started = AtomicBoolean(false)
    /**
     * The running server, or null when stopped; isRunning and stop both key off this field.
     */
    private var server: HttpServer? = null

    val isRunning: Boolean get() = server != null

    /**
     * Each of the 24 random bytes becomes two lowercase hex digits, giving a 48-character token.
     */
    private fun randomToken(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun start() {
        // A second call while a start is in progress or the server is running returns at once.
        if (!started.compareAndSet(false, true)) return
        for (candidate in PORT_START..PORT_END) {
            // HttpServer.create throws when the port is already taken; runCatching turns that into
            // null and the loop moves on to the next candidate. Backlog 0 asks for the system
            // default.
            val created = runCatching {
                HttpServer.create(InetSocketAddress("127.0.0.1", candidate), 0).also { srv ->
                    createContexts(srv)
                }
            }.getOrNull() ?: continue

            // At most eight exchanges run at once. Because /hook can block for up to 120 s, eight
            // pending hooks occupy every worker, and /ping then waits in the queue. Daemon threads
            // do not keep the process alive.
            created.executor = Executors.newFixedThreadPool(8) { r ->
                Thread(r, "yunx-bridge").apply { isDaemon = true }
            }
            created.start()
            // Fields are set only after created.start() succeeds, so isRunning never reports a
            // server that is not serving.
            server = created
            port = candidate
            Log.i(TAG, "浏览器插件桥已启动: http://127.0.0.1:$candidate")
            return
        }

        // Every port failed to bind, so the flag is cleared to let a later start try again.
        started.set(false)
        Log.w(TAG, "端口 $PORT_START-$PORT_END 全部被占用，浏览器插件桥未启动")
    }

    fun stop() {
        val srv = server ?: return
        // State is cleared before the server is shut down, so isRunning turns false at once and
        // start may be called again.
        server = null
        port = 0
        started.set(false)
        // stop(0) does not wait for open exchanges. shutdown then lets tasks already queued finish
        // but accepts no new ones. The cast matches the fixed pool set in start.
        runCatching { srv.stop(0) }
        (srv.executor as? ExecutorService)?.shutdown()
        Log.i(TAG, "浏览器插件桥已停止")
    }

    private fun createContexts(server: HttpServer) {
        // HttpServer matches contexts by path prefix, so for example /ping/x is also served by
        // handlePing.
        server.createContext("/ping", ::handlePing)
        server.createContext("/hook", ::handleHook)
        server.createContext("/bili", ::handleBili)
        server.createContext("/video", ::handleVideo)
    }

    // ───────────────────── route handlers ─────────────────────

    private fun handlePing(ex: HttpExchange) {
        // /ping accepts any method and needs no token, since it is what hands the token out; only
        // the origin check applies.
        try {
            if (!applyCors(ex, json = true)) return respond(ex, 403, """{"error":"forbidden origin"}""")
            val body = JSONObject()
                .put("app", "yunx")
                .put("api", 1)
                .put("token", token)
                .toString()
            respond(ex, 200, body)
        } finally {
            // Closing in finally releases the exchange on every early return and on any exception.
            ex.close()
        }
    }

    private fun handleHook(ex: HttpExchange) {
        try {
            // When the origin is rejected no CORS headers are added, so a page at that origin
            // cannot read the 403.
            if (!applyCors(ex, json = true)) return respond(ex, 403, """{"error":"forbidden origin"}""")
            // OPTIONS 预检：来源已通过校验，直接以 204 放行。
            if (ex.requestMethod.equals("OPTIONS", ignoreCase = true)) {
                // A preflight carries no X-YunX-Token, so it has to be answered before the token
                // check.
                return respond(ex, 204, "")
            }
            if (!ex.requestMethod.equals("POST", ignoreCase = true)) {
                return respond(ex, 405, """{"error":"method not allowed"}""")
            }
            // Order matters: method, then token, then body. A bad token is rejected before the
            // body is read.
            if (!tokenMatches(ex)) {
                return respond(ex, 401, """{"error":"bad token"}""")
            }

            val body = String(ex.requestBody.readBytes(), StandardCharsets.UTF_8)
            val json = runCatching { JSONObject(body) }.getOrNull()
                ?: return respond(ex, 400, """{"error":"bad json"}""")
            // optString returns an empty string for a missing key, so an absent url, a blank url
            // and a whitespace-only url all end in 400.
            val url = json.optString("url").trim()
            if (url.isEmpty()) {
                return respond(ex, 400, """{"error":"missing url"}""")
            }

            // Fallbacks: a blank fileName is taken from the URL path, a blank referer falls back
            // to pageUrl, and a missing fileSize becomes -1.
            val req = BrowserBridge.submit(
                url = url,
                fileName = json.optString("fileName").takeIf { it.isNotBlank() }
                    ?: fileNameFromUrl(url),
                fileSize = json.optLong("fileSize", -1L),
                pageUrl = json.optString("pageUrl"),
                referer = json.optString("referer").takeIf { it.isNotBlank() }
                    ?: json.optString("pageUrl"),
                userAgent = json.optString("userAgent"),
                cookie = json.optString("cookie"),
                mime = json.optString("mime"),
                rootDomain = json.optString("rootDomain"),
            )
            Log.i(TAG, "收到劫持请求: ${req.fileName} size=${req.fileSize} host=${req.rootDomain}")

            // 阻塞本工作线程直到给出决策；超时则通知 BrowserBridge，并让浏览器继续原下载。
            val decision = runBlocking { withTimeoutOrNull(HOOK_TIMEOUT_MS) { req.deferred.await() } }
                ?: run {
                    BrowserBridge.timeout(req)
                    BrowserBridge.HookDecision.ReturnToBrowser
                }

            // A timeout is still answered with 200 and action return, so the extension treats it
            // like an explicit decision.
            respond(ex, 200, decisionJson(decision))
        } catch (e: Exception) {
            Log.w(TAG, "hook 处理异常: ${e::class.java.simpleName}: ${e.message}")
            // The response headers may already have gone out, in which case a second
            // sendResponseHeaders throws; runCatching discards that.
            runCatching { respond(ex, 500, """{"error":"internal"}""") }
        } finally {
            ex.close()
        }
    }

    // ─────────────────────── B 站下载请求 ───────────────────────

    /** 接收 B 站视频下载请求并分发，只回传是否被接受。 */
    private fun handleBili(ex: HttpExchange) {
        try {
            if (!applyCors(ex, json = true)) return respond(ex, 403, """{"error":"forbidden origin"}""")
            if (ex.requestMethod.equals("OPTIONS", ignoreCase = true)) {
                return respond(ex, 204, "")
            }
            if (!ex.requestMethod.equals("POST", ignoreCase = true)) {
                return respond(ex, 405, """{"error":"method not allowed"}""")
            }
            if (!tokenMatches(ex)) {
                return respond(ex, 401, """{"error":"bad token"}""")
            }
            val body = String(ex.requestBody.readBytes(), StandardCharsets.UTF_8)
            val json = runCatching { JSONObject(body) }.getOrNull()
                ?: return respond(ex, 400, """{"error":"bad json"}""")
            val bvid = json.optString("bvid").trim()
            if (bvid.isEmpty()) {
                return respond(ex, 400, """{"error":"missing bvid"}""")
            }
            // Missing fields default as follows: qn to 0, mode to merge, pageUrl and title to an
            // empty string.
            val req = BrowserBridge.BiliRequest(
                bvid = bvid,
                pageUrl = json.optString("pageUrl"),
                qn = json.optInt("qn", 0),
                // 缺省为 merge。
                mode = json.optString("mode", "merge"),
                title = json.optString("title"),
            )
            Log.i(
                TAG,
                "收到 B 站下载请求: $bvid qn=${req.qn} mode=${req.mode}",
            )
            // 与 /hook 不同：这里不回传决策。
            val accepted = BrowserBridge.dispatchBili(req)
            // The body is {"ok":true} or {"ok":false}, depending on what dispatchBili returned.
            respond(ex, 200, JSONObject().put("ok", accepted).toString())
        } catch (e: Exception) {
            Log.w(TAG, "bili 处理异常: ${e::class.java.simpleName}: ${e.message}")
            runCatching { respond(ex, 500, """{"error":"internal"}""") }
        } finally {
            ex.close()
        }
    }

    // ─────────────────────── 视频下载请求 ───────────────────────

    /** 接收视频下载请求（平台、URL、标题、页面 URL）并分发，只回传是否被接受。 */
    private fun handleVideo(ex: HttpExchange) {
        try {
            if (!applyCors(ex, json = true)) return respond(ex, 403, """{"error":"forbidden origin"}""")
            if (ex.requestMethod.equals("OPTIONS", ignoreCase = true)) {
                return respond(ex, 204, "")
            }
            if (!ex.requestMethod.equals("POST", ignoreCase = true)) {
                return respond(ex, 405, """{"error":"method not allowed"}""")
            }
            if (!tokenMatches(ex)) {
                return respond(ex, 401, """{"error":"bad token"}""")
            }
            val body = String(ex.requestBody.readBytes(), StandardCharsets.UTF_8)
            val json = runCatching { JSONObject(body) }.getOrNull()
                ?: return respond(ex, 400, """{"error":"bad json"}""")
            val url = json.optString("url").trim()
            if (url.isEmpty()) {
                return respond(ex, 400, """{"error":"missing url"}""")
            }
            val req = BrowserBridge.VideoRequest(
                platform = json.optString("platform"),
                url = url,
                title = json.optString("title"),
                pageUrl = json.optString("pageUrl"),
            )
            Log.i(TAG, "收到视频下载请求: platform=${req.platform} url=$url")
            // Answered synchronously with whatever dispatchVideo returns; nothing waits for a user
            // decision here.
            val accepted = BrowserBridge.dispatchVideo(req)
            respond(ex, 200, JSONObject().put("ok", accepted).toString())
        } catch (e: Exception) {
            Log.w(TAG, "video 处理异常: ${e::class.java.simpleName}: ${e.message}")
            runCatching { respond(ex, 500, """{"error":"internal"}""") }
        } finally {
            ex.close()
        }
    }

    // ────────────────────────── helpers ──────────────────────────

    private fun decisionJson(decision: BrowserBridge.HookDecision): String = when (decision) {
        is BrowserBridge.HookDecision.Accept -> JSONObject()
            .put("action", "accept")
            .put("saveDir", decision.saveDir)
            .put("threads", decision.threads)
            .toString()
        // Only Accept carries data (saveDir, threads); the other two decisions are fixed strings.
        BrowserBridge.HookDecision.Cancel -> """{"action":"cancel"}"""
        BrowserBridge.HookDecision.ReturnToBrowser -> """{"action":"return"}"""
    }

    /**
     * A missing header gives null, which never equals the token, so the request gets 401.
     */
    private fun tokenMatches(ex: HttpExchange): Boolean =
        ex.requestHeaders.getFirst("X-YunX-Token") == token

    /**
     * 统一处理 CORS 头 + Content-Type：扩展 origin 放行并加 CORS 头，其它 origin
     * 返回 false。json=true 时顺带设好 JSON 类型。返回 false 时由调用方回应 403。
     */
    private fun applyCors(ex: HttpExchange, json: Boolean): Boolean {
        val origin = ex.requestHeaders.getFirst("Origin")
        val allowed = origin?.takeIf {
            it.startsWith("chrome-extension://", ignoreCase = true)
                || it.startsWith("moz-extension://", ignoreCase = true)
        }
        if (allowed == null) {
            // 无 Origin 的请求：放行但不发 CORS 头；有 Origin 却不是扩展来源一律拒绝。
            if (origin != null) return false
            if (json) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            return true
        }
        ex.responseHeaders.add("Access-Control-Allow-Origin", allowed)
        ex.responseHeaders.add("Vary", "Origin")
        // Vary tells caches that the response differs by Origin. Max-Age lets the browser reuse a
        // preflight result for 600 seconds.
        ex.responseHeaders.add("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        ex.responseHeaders.add("Access-Control-Allow-Headers", "Content-Type, X-YunX-Token")
        ex.responseHeaders.add("Access-Control-Max-Age", "600")
        // 允许私有网络访问的响应头。
        ex.responseHeaders.add("Access-Control-Allow-Private-Network", "true")
        if (json) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        return true
    }

    private fun respond(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        // Passing -1 as the length tells HttpExchange that no body follows, so any body passed in
        // for 204 is ignored. A length of 0 would instead mean a chunked body.
        if (code == 204) {
            ex.sendResponseHeaders(204, -1)
            return
        }
        // Any other code sends the exact byte length, and use closes the response stream after
        // writing.
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** 取 URL 路径末段作文件名，去掉查询串与片段；为空时用带时间戳的名字。 */
    private fun fileNameFromUrl(url: String): String {
        val raw = url.substringBefore('#').substringBefore('?').substringAfterLast('/')
        return raw.ifBlank { "download_${System.currentTimeMillis()}" }
    }
}
