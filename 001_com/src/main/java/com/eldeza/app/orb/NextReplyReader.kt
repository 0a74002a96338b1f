/*
 * Reads one JSON reply file for the given key and returns null when no file exists yet. The
 * generation is checked both before and after reading. Files over 8,000,000 bytes, or with an id
 * for another key, are rejected. The file is deleted once parsed, so each reply is consumed only
 * once.
 */
package com.eldeza.app.orb

import java.io.File
import java.nio.file.Files
import org.json.JSONObject

// 读取下一条浏览器回复文件：读取前后都校验 generation，取出后删除文件。
private class NextReplyReader(private val client: OrbNativeBrowserClient, private val generation: String,
                              private val file: File, private val key: String) {
    suspend fun read(): org.json.JSONObject? = recoverOrbIo {
        client.requireGeneration(generation)
        if (!file.isFile) return@recoverOrbIo null
        require(file.length() <= 8_000_000L) { "来源返回资料过长" }
        val value = JSONObject(file.readText())
        require(!value.has("id") || value.getString("id") == key) { "浏览器回复不匹配" }
        Files.delete(file.toPath())
        client.requireGeneration(generation)
        if (value.optString("kind") == "restarted") throw OrbNativeBrowserRestarted()
        value
    }
}
