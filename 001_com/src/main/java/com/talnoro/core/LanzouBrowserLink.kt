/*
 * Finds the ordinary download link on a Lanzou share page by running a script in the native
 * browser, then keeps that link only if it passes a URL check. resolve gives the script to the
 * browser client both as a readiness test and as the value source, and passes any result to
 * accepted.
 */
package com.talnoro.core

import com.eldeza.app.orb.OrbNativeBrowser
import java.net.URI
import java.util.Locale

object LanzouBrowserLink {
    /**
     * Reads the first iframe's document if there is one, otherwise the page itself, and returns
     * the href of the anchor whose trimmed text matches the label. Any error, such as a blocked
     * frame, yields null.
     */
    private const val linkScript = """(()=>{
        try {
            const frame=document.querySelector('iframe');
            const doc=frame ? frame.contentDocument : document;
            if(!doc) return null;
            const links=[...doc.querySelectorAll('a[href]')];
            const normal=links.find(a=>a.textContent.trim()==='普通下载');
            return normal ? normal.href : null;
        } catch { return null; }
    })()"""

    suspend fun resolve(shareUrl: String): String? {
        // When the browser is disabled, no page is loaded.
        if (!OrbNativeBrowser.enabled) return null
        return OrbNativeBrowser.client.extract(
            url = shareUrl,
            ready = "!!($linkScript)",
            source = linkScript,
            timeoutMs = 15_000L,
            pollMs = 150L,
            emptyList()
        )?.let(::accepted)
    }

    // 只放行蓝奏主机上 https、默认/443/661 端口的 /file/ 文件详情 URL。
    internal fun accepted(value: String): String? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // A path of exactly "/file/" must carry a non-blank query, so ".../file/?f=1" passes and a
        // bare ".../file/" does not.
        if (
            uri.scheme != "https" ||
            uri.rawUserInfo != null ||
            uri.fragment != null ||
            listOf("lanzouc.com", "lanrar.com").none { host == it || host.endsWith(".$it") } ||
            uri.port !in listOf(-1, 443, 661) ||
            !uri.path.startsWith("/file/") ||
            (uri.path.length <= 6 && uri.rawQuery.isNullOrBlank())
        ) return null
        return value
    }
}
