/*
 * Publishes a bare officialLogout request, with no extra fields, under the given key and
 * generation, and returns the publish result.
 */
package com.eldeza.app.orb

// 官方登出调用：发布 officialLogout 请求。
private class OfficialLogoutCall(private val client: OrbNativeBrowserClient, private val key: String,
                                 private val generation: String) {
    suspend fun run(): String {
        val request = client.request(key, "officialLogout", generation)
        return client.publish(request)
    }
}
