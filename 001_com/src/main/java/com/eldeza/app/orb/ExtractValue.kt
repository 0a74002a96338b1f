/*
 * Reads the next reply for a key and generation, returning its value only on completion.
 */
package com.eldeza.app.orb

internal suspend fun extractValue(
    client: OrbNativeBrowserClient,
    key: String,
    generation: String,
): String? {
    val reply = client.next(key, generation)
    // A missing status reads as an empty string, so it also yields null.
    return if (reply.optString("status") != "complete") null else {
        // An explicit JSON null value maps to null.
        if (reply.isNull("value")) null else reply.getString("value")
    }
}
