/*
 * Holds probed media properties and converts them to and from JSON, with json writing every field
 * and from reading them back with defaults.
 */
package com.eldeza.app.orb

import org.json.JSONObject

data class OrbMediaInfo(val format: String = "", val width: Int = 0, val height: Int = 0, val fps: Double = 0.0,
    val duration: Double = 0.0, val videoCodec: String = "", val audioCodec: String = "",
    val bytes: Long = 0, val fingerprint: String = "") {
    fun json(): JSONObject = JSONObject().put("format", format).put("width", width).put("height", height)
        .put("fps", fps).put("duration", duration).put("videoCodec", videoCodec)
        .put("audioCodec", audioCodec).put("bytes", bytes).put("fingerprint", fingerprint)
    /**
     * Null input gives all defaults, missing keys fall back to empty or zero, and NaN or infinite
     * fps and duration become 0.0.
     */
    companion object { fun from(j: JSONObject?) = if (j == null) OrbMediaInfo() else OrbMediaInfo(
        j.optString("format"), j.optInt("width"), j.optInt("height"),
        j.optDouble("fps", 0.0).takeIf(Double::isFinite) ?: 0.0,
        j.optDouble("duration", 0.0).takeIf(Double::isFinite) ?: 0.0,
        j.optString("videoCodec"), j.optString("audioCodec"), j.optLong("bytes"), j.optString("fingerprint")) }
}
