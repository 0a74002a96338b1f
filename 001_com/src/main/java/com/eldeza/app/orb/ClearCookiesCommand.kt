/*
 * Builds a clearCookies request for the given key and generation, adds domains and url, then
 * publishes it.
 */
package com.eldeza.app.orb

import org.json.JSONArray

/**
 * The single url fills both a one-element urls array and origin.
 */
internal fun clearCookiesCommand(
    client: OrbNativeBrowserClient,
    key: String,
    generation: String,
    domains: List<String>,
    url: String,
): String = client.publish(
    client.request(key, "clearCookies", generation)
        .put("domains", JSONArray(domains))
        .put("urls", JSONArray(listOf(url)))
        .put("origin", url)
)
