/*
 * Tests the browser bridge from end to end: an extension origin gets a token, a hook request waits
 * as a pending request, and accepting it sends the decision back to the waiting request.
 */
package com.eldeza.app.data.bridge

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BrowserBridgeServerTest {
    private val http = HttpClient.newHttpClient()

    /**
     * A request with a body is sent as POST; without one it stays GET. The token header is added
     * only when a token is given.
     */
    private fun request(path: String, origin: String, token: String? = null, body: String? = null): HttpRequest =
        HttpRequest.newBuilder(URI("http://127.0.0.1:${BrowserBridgeServer.port}$path"))
            .header("Origin", origin)
            .apply { if (token != null) header("X-YunX-Token", token) }
            .apply { if (body != null) POST(HttpRequest.BodyPublishers.ofString(body)) }
            .build()

    @Test
    fun `a browser extension's download reaches the program and gets its decision`() {
        BrowserBridgeServer.start()
        val origin = "chrome-extension://yunxhelper"
        // A web page origin is rejected with 403 before any token is given out.
        assertEquals(403, http.send(request("/ping", "https://evil.example"), HttpResponse.BodyHandlers.ofString()).statusCode())
        // A ping from the extension origin returns the token that later hook requests must carry.
        val token = JSONObject(http.send(request("/ping", origin), HttpResponse.BodyHandlers.ofString()).body()).getString("token")

        val hook = JSONObject()
            .put("url", "https://cdn.example.com/files/setup.exe?sig=1")
            .put("referer", "https://example.com/download")
            .put("cookie", "sid=1")
        // The wrong token gets 401.
        assertEquals(401, http.send(request("/hook", origin, "wrong", hook.toString()), HttpResponse.BodyHandlers.ofString()).statusCode())
        // Sent asynchronously because the reply is held back until the program decides.
        val reply: CompletableFuture<HttpResponse<String>> =
            http.sendAsync(request("/hook", origin, token, hook.toString()), HttpResponse.BodyHandlers.ofString())

        // Polls every 20 ms, for up to 10 seconds, until the hook appears as a pending request.
        val deadline = System.currentTimeMillis() + 10_000
        while (BrowserBridge.pending.value.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val req = BrowserBridge.pending.value.single()
        assertEquals("setup.exe", req.fileName)
        // The file name is taken from the URL path without its query, and the hook's referer shows
        // up among the request headers.
        assertEquals("https://example.com/download", req.headers["Referer"])
        // Accepting with a folder and a thread count is what releases the held reply.
        BrowserBridge.accept(req, "/data/downloads", 8)

        val decision = JSONObject(reply.get().body())
        assertEquals("accept", decision.getString("action"))
        assertEquals("/data/downloads", decision.getString("saveDir"))
        assertEquals(8, decision.getInt("threads"))
    }
}
