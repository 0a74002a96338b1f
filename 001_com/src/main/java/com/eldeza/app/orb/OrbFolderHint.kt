/*
 * Holds a folder id and name, and serializes both into a JSON object.
 */
package com.eldeza.app.orb

import org.json.JSONObject

data class OrbFolderHint(val id: String, val name: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name)
}
