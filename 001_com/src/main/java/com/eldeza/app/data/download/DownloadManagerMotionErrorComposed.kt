/*
 * Builds outFile from a still image and a motion input via MotionPhotoWriter, returning its
 * Boolean result.
 */
package com.eldeza.app.data.download

import java.io.File

private suspend fun motionErrorComposed(stillFile: File, motionInput: File, outFile: File): Boolean {
    return MotionPhotoWriter.write(stillFile, motionInput, outFile)
}
