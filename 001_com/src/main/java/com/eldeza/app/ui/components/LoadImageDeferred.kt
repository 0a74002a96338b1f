/*
 * load passes the key to FetchAndDecode as its URL. Null means nothing decoded.
 */
package com.eldeza.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap

internal class LoadImageDeferred(private val key: String) {
    suspend fun load(): ImageBitmap? = FetchAndDecode(key).fetch()
}
