/*
 * Extension helpers that read the first usable value from a JSONObject by trying alternative keys
 * in the order given. Keys that are missing or hold JSON null are skipped. If no key qualifies,
 * the result is "", 0L or null.
 */
package com.eldeza.app.data.network.video

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.optFirstNonBlankString(vararg keys: String): String {
    keys.forEach { key ->
        if (isNull(key)) return@forEach
        val value = optString(key, "")
        // Blank strings are also skipped. For example, {"a":" ","b":"x"} read with keys a, b
        // yields "x".
        if (value.isNotBlank()) return value
    }
    return ""
}

internal fun JSONObject.optFirstLong(vararg keys: String): Long {
    keys.forEach { key ->
        if (isNull(key)) return@forEach
        // The first present key returns here even if its value is not numeric, giving 0L without
        // trying later keys.
        return optLong(key, 0L)
    }
    return 0L
}

internal fun JSONObject.optFirstJSONObject(vararg keys: String): JSONObject? {
    keys.forEach { key ->
        if (isNull(key)) return@forEach
        optJSONObject(key)?.let { return it }
    }
    return null
}

internal fun JSONObject.optFirstJSONArray(vararg keys: String): JSONArray? {
    keys.forEach { key ->
        if (isNull(key)) return@forEach
        optJSONArray(key)?.let { return it }
    }
    return null
}
