/*
 * Wraps saveWebVideoMp4 of OrbLocalMedia as a source-to-target file call.
 */
package com.eldeza.app.orb

import java.io.File

private class SaveWebVideoMp4Ref(
    private val receiver: OrbLocalMedia
) {
    suspend operator fun invoke(source: File, target: File) = receiver.saveWebVideoMp4(source, target)
}
