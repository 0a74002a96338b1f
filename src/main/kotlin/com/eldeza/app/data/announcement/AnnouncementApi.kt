/*
 * Fetches the announcement list over HTTP on Dispatchers.IO and maps its JSON into Announcement
 * values, newest first; a failed request or malformed JSON throws.
 */
package com.eldeza.app.data.announcement

import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.update.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * 公告：程序发布仓库里的 `announcements.json`（`raw.githubusercontent.com/<仓库>/main/announcements.json`），
 * 形如 `{"announcements": [{"id", "title", "content"（Markdown）, "time"（毫秒）, "images": [url], "popup"}]}`。
 */
object AnnouncementApi {
    private const val URL = "https://raw.githubusercontent.com/${UpdateChecker.REPO}/main/announcements.json"

    data class Announcement(
        val id: String,
        val title: String,
        val content: String?,
        val time: Long,
        val images: List<String>,
        /** 启动时弹出一次。 */
        val popup: Boolean,
    )

    /** 全部公告，新的在前；请求失败抛异常。 */
    suspend fun fetchAll(): List<Announcement> = withContext(Dispatchers.IO) {
        /**
         * use closes the response even when the status check throws.
         */
        val text = HttpClients.apiClient().newCall(Request.Builder().url(URL).build()).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            resp.body?.string().orEmpty()
        }
        /**
         * A missing announcements key gives an empty list, not an error.
         */
        val array = JSONObject(text).optJSONArray("announcements") ?: return@withContext emptyList()
        (0 until array.length()).map { array.getJSONObject(it) }.map { o ->
            val images = o.optJSONArray("images")
            // Only id is required, since getString throws when it is absent. A missing or
            // JSON-null content gives null, missing images give an empty list, and a missing time
            // gives 0, which sorts after every entry with a positive time.
            Announcement(
                id = o.getString("id"),
                title = o.optString("title"),
                content = if (o.isNull("content")) null else o.optString("content"),
                time = o.optLong("time"),
                images = (0 until (images?.length() ?: 0)).map { images!!.getString(it) },
                popup = o.optBoolean("popup"),
            )
        }.sortedByDescending { it.time }
    }
}
