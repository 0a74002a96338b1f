/*
 * Room entity for the bookmarks table: one saved link with optional title, platform, pwd and
 * category, stamped with its creation time when built.
 */
package com.eldeza.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val link: String,
    val title: String = "",
    val platform: String = "",
    val pwd: String = "",
    val category: String = DEFAULT_CATEGORY,
    val createTime: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Equals the first entry of PRESET_CATEGORIES, so new bookmarks land in a listed category.
         */
        const val DEFAULT_CATEGORY = "未分类"

        val PRESET_CATEGORIES = listOf("未分类", "视频", "文档", "软件", "音乐", "图片", "压缩包", "其他")
    }
}
