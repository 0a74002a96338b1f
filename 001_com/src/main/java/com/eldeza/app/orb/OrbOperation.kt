/*
 * Describes one operation and serializes it to JSON.
 */
package com.eldeza.app.orb

import org.json.JSONObject

data class OrbOperation(
    val kind: String,
    val phase: String,
    val progress: Double? = null,
    val message: String = ""
) {
    fun json(): JSONObject =
        JSONObject()
            .put("kind", kind)
            .put("phase", phase)
            .put("progress", progress?.coerceIn(0.0, 1.0) ?: JSONObject.NULL)
            .put("message", message)
}
