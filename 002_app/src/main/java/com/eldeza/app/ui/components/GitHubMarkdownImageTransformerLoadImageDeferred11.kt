package com.eldeza.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/** 异步任务体：按 key 下载并解码图片。 */
private suspend fun loadImageDeferred(key: String): ImageBitmap? = fetchAndDecode(key)
