/*
 * Strips query strings and fragments from addresses before they are logged.
 */
package com.eldeza.app.util

/** 写日志前去掉地址里可能带令牌、签名的部分。 */
object LogRedactor {
    /**
     * An address ends at whitespace, a quote or an angle bracket.
     */
    private val URL_REGEX = Regex("""https?://[^\s"'<>]+""")

    /** 只留协议、主机与路径：`https://a.com/p?token=x#f` → `https://a.com/p?…`。 */
    fun url(url: String): String {
        val cut = url.indexOfAny(charArrayOf('?', '#'))
        return if (cut < 0) url else url.substring(0, cut) + "?…"
    }

    /** 把一段文字里的每个地址都按 [url] 处理。 */
    fun text(text: String): String = URL_REGEX.replace(text) { url(it.value) }
}
