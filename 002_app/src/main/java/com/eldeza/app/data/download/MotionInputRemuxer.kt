package com.eldeza.app.data.download

import java.io.File

/**
 * Binds the downloaded video and its MP4 target for DashMuxer.remuxToMp4.
 */
internal class MotionInputRemuxer(
    private val videoFile: File,
    private val remuxedFile: File,
) {
    /** Remuxes the downloaded video into an MP4 file; true on success. */
    suspend fun runOperation(): Boolean = DashMuxer.remuxToMp4(videoFile, remuxedFile)
}
