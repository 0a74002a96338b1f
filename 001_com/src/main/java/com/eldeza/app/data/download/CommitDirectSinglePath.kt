/*
 * Passes part, dir and name to DownloadSaver.commitDirectPart and returns its string result.
 */
package com.eldeza.app.data.download

import java.io.File

internal fun commitDirectSinglePath(part: File, dir: File, name: String): String = DownloadSaver.commitDirectPart(part, dir, name)
