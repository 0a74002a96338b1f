package com.eldeza.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id 0 lets Room assign the key on insert; createTime is taken when the object is built, not when
 * it is saved.
 */
@Entity(tableName = "link_history")
data class LinkHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val url: String,
    val title: String = "",
    val platform: String = "",
    val pwd: String = "",
    val createTime: Long = System.currentTimeMillis()
)
