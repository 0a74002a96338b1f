/*
 * Progress callback that ignores byte counts, for downloads with no progress reporting.
 */
package com.eldeza.app.data.download

internal suspend fun segmentNoOpBytes(@Suppress("UNUSED_PARAMETER") bytes: Long) = Unit
