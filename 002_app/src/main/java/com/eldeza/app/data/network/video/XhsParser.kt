package com.eldeza.app.data.network.video

import org.json.JSONObject

/** JSONObject 安全取字符串。 */
private fun JSONObject.str(key: String): String =
    optString(key).takeIf { it.isNotBlank() && it != "null" } ?: ""
