/*
 * Returns a key's string from a JSON object, or an empty string when it is blank or the literal
 * text null.
 */
package com.eldeza.app.data.network.video

import org.json.JSONObject

private fun JSONObject.str(key: String): String =
    optString(key).takeIf { it.isNotBlank() && it != "null" } ?: ""
