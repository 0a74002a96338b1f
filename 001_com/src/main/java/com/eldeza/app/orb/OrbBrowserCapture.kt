/*
 * Holds captured browser cookies as JSON objects alongside stored key-value strings.
 */
package com.eldeza.app.orb

import org.json.JSONObject

data class OrbBrowserCapture(val cookies: List<JSONObject>, val stored: Map<String, String>)
