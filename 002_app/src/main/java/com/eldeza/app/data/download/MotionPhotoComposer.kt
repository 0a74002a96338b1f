package com.eldeza.app.data.download

import java.io.File

/**
 * Binds the still, the motion clip and the output file for one MotionPhotoWriter.write call.
 */
internal class MotionPhotoComposer(
    private val stillFile: File,
    private val motionInput: File,
    private val outFile: File,
) {
    /** Writes the still image and the motion clip into one motion photo; true on success. */
    suspend fun runOperation(): Boolean = MotionPhotoWriter.write(
        stillFile, motionInput, outFile,
    )
}
