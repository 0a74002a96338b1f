/*
 * Publishes a login request for the key and generation with url, domains, title and the autoCheck
 * flag.
 */
package com.eldeza.app.orb

import org.json.JSONArray

/**
 * domains becomes a JSON array, and the publish result is returned as is.
 */
internal fun loginCommand(
    client: OrbNativeBrowserClient,
    key: String,
    generation: String,
    url: String,
    domains: List<String>,
    title: String,
    autoCheck: Boolean,
): String = client.publish(
    client.request(key, "login", generation)
        .put("url", url)
        .put("domains", JSONArray(domains))
        .put("title", title)
        .put("autoCheck", autoCheck)
)
