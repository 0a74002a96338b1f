/*
 * Publishes an extract request for the key and generation, carrying the url, ready and extract
 * scripts, timing values and extra scripts.
 */
package com.eldeza.app.orb

import org.json.JSONArray

/**
 * ready becomes readyCheckJs, pollMs becomes pollIntervalMs, and scripts becomes the
 * extraDocumentStartJs array.
 */
internal fun extractCommand(
    client: OrbNativeBrowserClient,
    key: String,
    generation: String,
    url: String,
    ready: String,
    extract: String,
    timeoutMs: Long,
    pollMs: Long,
    scripts: List<String>,
): String = client.publish(
    client.request(key, "extract", generation)
        .put("url", url)
        .put("readyCheckJs", ready)
        .put("extractJs", extract)
        .put("timeoutMs", timeoutMs)
        .put("pollIntervalMs", pollMs)
        .put("extraDocumentStartJs", JSONArray(scripts))
)
