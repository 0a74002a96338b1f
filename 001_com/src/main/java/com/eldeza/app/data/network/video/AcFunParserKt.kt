/*
 * Reads a JSON string key, giving empty when it is missing, blank or the literal "null".
 */
package com.eldeza.app.data.network.video

import org.json.JSONObject

internal fun JSONObject.optNonBlankString(key: String): String {
    return optString(key).takeIf { it.isNotBlank() && it != "null" }.orEmpty()
}
