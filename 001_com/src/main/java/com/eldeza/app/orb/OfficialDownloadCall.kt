/*
 * Publishes an officialDownload request carrying the URL, the canonical path of the target
 * directory, the code, and the loginOnly and remember flags, then returns the publish result.
 */
package com.eldeza.app.orb

import java.io.File

// 官方下载调用：发布带下载地址、目标目录与选项的 officialDownload 请求。
private class OfficialDownloadCall(private val client: OrbNativeBrowserClient, private val key: String,
                                   private val generation: String, private val url: String, private val directory: File,
                                   private val code: String, private val loginOnly: Boolean, private val remember: Boolean) {
    suspend fun run(): String {
        val request = client.request(key, "officialDownload", generation)
            .put("url", url).put("directory", directory.canonicalPath).put("code", code)
            .put("loginOnly", loginOnly).put("remember", remember)
        return client.publish(request)
    }
}
