package com.eldeza.app.data.network.video

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the first present, non-blank value; missing keys, JSON nulls and blank strings fall
 * through to later keys, and "" is returned when none match.
 */
internal fun JSONObject.optStringAny(vararg keys: String): String {
    keys.forEach { key ->
        if (!isNull(key)) {
            val value = optString(key, "")
            if (value.isNotBlank()) return value
        }
    }
    return ""
}

/**
 * Stops at the first present key even if its value is 0 or not numeric, so later keys are never
 * tried.
 */
internal fun JSONObject.optLongAny(vararg keys: String): Long {
    keys.forEach { key ->
        if (!isNull(key)) return optLong(key, 0L)
    }
    return 0L
}

internal fun JSONObject.optObjectAny(vararg keys: String): JSONObject? {
    keys.forEach { key ->
        if (!isNull(key)) {
            val value = optJSONObject(key)
            if (value != null) return value
        }
    }
    return null
}

internal fun JSONObject.optArrayAny(vararg keys: String): JSONArray? {
    keys.forEach { key ->
        if (!isNull(key)) {
            val value = optJSONArray(key)
            if (value != null) return value
        }
    }
    return null
}
