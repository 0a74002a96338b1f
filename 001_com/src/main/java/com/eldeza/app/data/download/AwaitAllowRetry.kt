/*
 * Waits on the speed limiter's awaitAllow, always passing 0 as its argument.
 */
package com.eldeza.app.data.download

internal suspend fun DownloadManager.SpeedLimiter.awaitAllowRetry() = awaitAllow(0)
