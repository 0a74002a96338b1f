/*
 * Parses a detected video link through the core's videoRepo and returns that parse result
 * unchanged.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.video.DetectedVideoLink
import com.eldeza.app.data.network.video.VideoParseResult

internal suspend fun OrbCore.resolveParsed(link: DetectedVideoLink): VideoParseResult =
    videoRepo.parse(link)
