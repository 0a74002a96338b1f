/*
 * Builds an officialControl request for one target and action under the given generation, and
 * returns whatever publish yields for it.
 */
package com.eldeza.app.orb

// 官方控制调用：按目标与动作发布 officialControl 请求。
private class OfficialControlCall(private val client: OrbNativeBrowserClient, private val key: String,
                                  private val generation: String, private val target: String, private val action: String) {
    suspend fun run(): String {
        val request = client.request(key, "officialControl", generation)
            .put("targetId", target).put("action", action)
        return client.publish(request)
    }
}
