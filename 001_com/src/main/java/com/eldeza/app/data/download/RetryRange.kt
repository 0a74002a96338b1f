/*
 * Holds a start and end position paired with a target file.
 */
package com.eldeza.app.data.download

import java.io.File

internal data class RetryRange(
    val start: Long,
    val end: Long,
    val file: File,
)
