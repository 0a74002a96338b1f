/*
 * Reads a JSON string field and returns empty text when it is blank or the literal null. Because
 * the helper is private to this file, it does not clash with the same-named helper in the package.
 */
package com.eldeza.app.data.network.video

import org.json.JSONObject

/**
 * JSONObject.optString() 可能返回字面量 "null"，
 * 这里与空白串一样统一转成空串。
 */
private fun JSONObject.optNonBlankString(key: String): String {
    val raw = optString(key)
    return if (raw.isNotBlank() && raw != "null") raw else ""
}
