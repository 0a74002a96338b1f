/*
 * A file-private copy of the same helper: optString gives empty text for a missing key, and the
 * check also maps blank text or null to empty.
 */
package com.eldeza.app.data.network.video

import org.json.JSONObject

/** JSONObject.optString() 可能返回字面量 "null"，与空白串一样统一转空串。 */
private fun JSONObject.optNonBlankString(key: String): String {
    val raw = optString(key)
    return if (raw.isNotBlank() && raw != "null") raw else ""
}
