/*
 * Wraps either an MP4 session or an HLS session behind one type, so callers read a single uri and
 * close either preview by cancelling its session.
 */
package com.eldeza.app.ui.components

import com.eldeza.app.data.preview.HlsPreviewSession
import com.eldeza.app.data.preview.Mp4PreviewSession

/** 预览源变体：本地文件（MP4）/ 远端 HLS。 */
sealed class PreviewSource {
    abstract val uri: String
    class Local(val session: Mp4PreviewSession) : PreviewSource() {
        override val uri: String get() = session.uri
    }
    class Hls(val session: HlsPreviewSession) : PreviewSource() {
        override val uri: String get() = session.uri
    }

    fun close() = when (this) {
        is Local -> session.cancel()
        is Hls -> session.cancel()
    }
}
