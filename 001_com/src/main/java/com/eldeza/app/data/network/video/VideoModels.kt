/*
 * Turns a VideoParseException into Chinese text for the user, chosen by its error kind.
 */
package com.eldeza.app.data.network.video

fun VideoParseException.userMessage(): String {
    return when (kind) {
        VideoParseErrorKind.BLOCKED -> "平台风控拦截了本次请求，请稍后重试"
        VideoParseErrorKind.NOT_FOUND -> "内容不存在、已删除或不可见"
        VideoParseErrorKind.NETWORK -> "网络请求失败，请检查网络后重试"
        // These two kinds show the exception's own message unless it is blank.
        VideoParseErrorKind.UNSUPPORTED -> message?.takeIf { it.isNotBlank() } ?: "暂不支持该链接"
        VideoParseErrorKind.UNKNOWN -> message?.takeIf { it.isNotBlank() } ?: "解析失败，请稍后重试"
    }
}
