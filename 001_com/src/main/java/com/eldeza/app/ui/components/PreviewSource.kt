/*
 * Wraps an MP4 or HLS preview session behind one uri and one close call.
 */
package com.eldeza.app.ui.components

import com.eldeza.app.data.preview.HlsPreviewSession
import com.eldeza.app.data.preview.Mp4PreviewSession

/** 预览源：本地 MP4 会话 / HLS 会话 */
sealed class PreviewSource {
    abstract val uri: String
    class Local(val session: Mp4PreviewSession) : PreviewSource() { override val uri get() = session.uri }
    class Hls(val session: HlsPreviewSession) : PreviewSource() { override val uri get() = session.uri }

    /**
     * Closing cancels whichever session this source wraps.
     */
    fun close() {
        when (this) {
            is Local -> session.cancel()
            is Hls -> session.cancel()
        }
    }
}
