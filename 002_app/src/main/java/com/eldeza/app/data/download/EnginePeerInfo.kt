/*
 * Fetches peer info for an engine task id from GopeedEngine.taskPeerInfo.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

internal suspend fun enginePeerInfo(engineId: String): GopeedEngine.PeerInfo =
    GopeedEngine.taskPeerInfo(engineId)
