/*
 * Remuxes videoFile into remuxedFile through DashMuxer.remuxToMp4 and passes back its Boolean
 * result unchanged.
 */
package com.eldeza.app.data.download

import java.io.File

private suspend fun motionErrorMotionInputRemuxed(videoFile: File, remuxedFile: File): Boolean {
    return DashMuxer.remuxToMp4(videoFile, remuxedFile)
}
