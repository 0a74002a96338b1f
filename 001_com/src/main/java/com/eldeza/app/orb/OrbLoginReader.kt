/*
 * Reads login credentials out of an embedded CEF browser by injecting a script that collects
 * tokens from web storage and posts them back through a message router, and also gathers
 * domain-filtered cookies from the global cookie manager. Each read registers a Pending entry
 * under a random nonce, runs the script, then awaits the deferred that the router handler
 * completes when a matching query arrives. The handler accepts a reply only from the same browser
 * on an allowed page. Either the handler or read's finally removes the entry. close cancels every
 * outstanding wait and detaches the router.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.XunleiWebCredential
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.network.CefCookie
import org.cef.network.CefCookieManager
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class OrbLoginReader(private val client: CefClient) {
    /**
     * Ties a nonce to the browser it was issued for, the page domains allowed for that read, and
     * the deferred that read awaits.
     */
    private data class Pending(val browserId: Int, val domains: List<String>, val result: CompletableDeferred<Map<String, String>>)
    private val pending = ConcurrentHashMap<String, Pending>()
    private val router = CefMessageRouter.create()
    init {
        router.addHandler(object: CefMessageRouterHandlerAdapter() {
            override fun onQuery(browser: CefBrowser, frame: CefFrame, id: Long, request: String, persistent: Boolean, callback: CefQueryCallback): Boolean {
                // Returning false leaves persistent, subframe and oversized queries unhandled, so
                // other handlers may take them.
                if (persistent || !frame.isMain || request.length > 100_000) return false
                val root = runCatching { JSONObject(request) }.getOrNull() ?: return false
                val nonce = root.optString("shiquLoginNonce")
                // A nonce that is unknown or already removed is not handled here.
                val target = pending[nonce] ?: return false
                // A known nonce from another browser or an off-domain page gets a failure reply,
                // but the entry stays, so the waiting read runs on until its timeout.
                if (browser.identifier != target.browserId || !OrbLoginPolicy.allowedPage(browser.url, target.domains)) {
                    callback.failure(1, "来源不匹配"); return true
                }
                val values = root.optJSONObject("values") ?: JSONObject()
                // xunleiCredential is only accepted when the reporting page is itself on
                // xunlei.com, whatever domains the read was given.
                val allowed = setOf("authorToken", "token", "accessToken", "authorization", "Authorization") + if (OrbLoginPolicy.allowedPage(browser.url, listOf("xunlei.com"))) setOf("xunleiCredential") else emptySet()
                // Drops keys outside allowed and values over 16,384 characters; for example
                // {token:"a", foo:"b"} yields {token=a}.
                val credentials = values.keys().asSequence()
                    .filter { it in allowed }
                    .mapNotNull { key -> values.optString(key).takeIf { it.length <= 16_384 }?.let { key to it } }
                    .toMap()
                // Removing the entry before completing means a repeated query with the same nonce
                // no longer matches.
                pending.remove(nonce); target.result.complete(credentials); callback.success(""); return true
            }
        }, true)
        client.addMessageRouter(router)
    }

    suspend fun read(browser: CefBrowser, domains: List<String>): Map<String, String> {
        // Throws IllegalArgumentException before any entry is registered, so a rejected page
        // leaves no state behind.
        require(OrbLoginPolicy.allowedPage(browser.url, domains)) { "请在对应云盘的官方网页完成登录" }
        val nonce = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<Map<String, String>>()
        pending[nonce] = Pending(browser.identifier, domains, deferred)
        val readXunleiCredential = XunleiWebCredential.READ_SCRIPT
        // Injected page script collects stored tokens and posts them back through cefQuery tagged with the nonce.
        val script = """
            (function(){
              var values={},keys=['authorToken','token','accessToken','authorization','Authorization'];
              keys.forEach(function(key){
                var value='';
                try{value=localStorage.getItem(key)||'';}catch(e){}
                if(!value){try{value=sessionStorage.getItem(key)||'';}catch(e){}}
                if(value&&value.length<=16384)values[key]=value;
              });
              if(location.protocol==='https:'&&(location.hostname==='xunlei.com'||location.hostname.endsWith('.xunlei.com'))){
                try{var payload=$readXunleiCredential;if(payload)values.xunleiCredential=decodeURIComponent(payload);}catch(e){}
              }
              window.cefQuery({request:JSON.stringify({shiquLoginNonce:'$nonce',values:values}),onSuccess:function(){},onFailure:function(){}});
            })();
        """.trimIndent()
        try {
            browser.executeJavaScript(script, browser.url, 0)
            // With no matching reply within 8 s this throws TimeoutCancellationException; the
            // finally block removes the entry on success, timeout or cancellation.
            return withTimeout(8_000) { deferred.await() }
        } finally { pending.remove(nonce) }
    }

    /** The login window's page and its domains, set once the browser is created. */
    var page: Pair<CefBrowser, List<String>>? = null

    /**
     * Expiry is written in seconds, and a cookie without one gets -1000 / 1000 = -1.
     */
    suspend fun cookies(domains: List<String>): Collection<JSONObject> = orbCookies(domains).map { cookie ->
        JSONObject().put("name", cookie.name).put("value", cookie.value).put("domain", cookie.domain)
            .put("path", cookie.path).put("secure", cookie.secure).put("expires", (cookie.expires?.time ?: -1000L) / 1000)
    }

    /**
     * With no page set this returns an empty map without running any script.
     */
    suspend fun storage(): Map<String, String> = page?.let { (browser, domains) -> read(browser, domains) }.orEmpty()

    /**
     * Cancelling the deferreds makes any read still suspended in await throw
     * CancellationException.
     */
    fun close() { pending.values.forEach { it.result.cancel() }; pending.clear(); client.removeMessageRouter(router); router.dispose() }
}

/** Cookies of the global manager that belong to [domains]; whatever was visited after 1.8 s. */
private suspend fun orbCookies(domains: List<String>): List<CefCookie> {
    val cookies = java.util.concurrent.ConcurrentLinkedQueue<CefCookie>()
    val complete = CompletableDeferred<Unit>()
    CefCookieManager.getGlobalManager().visitAllCookies { cookie, index, count, _ ->
        if (OrbLoginPolicy.domainMatches(cookie.domain, domains)) cookies.add(cookie)
        // Completion is signalled at the last index; if the visitor is never called, only the
        // timeout below ends the wait.
        if (index == count - 1) complete.complete(Unit)
        true
    }
    // The timeout result is ignored, so whatever cookies were collected by then are returned,
    // possibly a partial list.
    kotlinx.coroutines.withTimeoutOrNull(1800L) { complete.await() }
    return cookies.toList()
}

/** Any cookie value for [domains], else null. */
internal suspend fun CefBrowser.getCookieValue(domains: List<String>): String? = orbCookies(domains).firstOrNull()?.value
