/*
 * Holds a prepared result in one of three forms (an external worker lease, a share resolve, or a
 * parsed video), each carrying an auth stamp and an expiry time. Only External releases anything
 * on close, so callers can close any variant the same way.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import com.eldeza.app.data.network.video.VideoParseResult
import com.eldeza.app.data.repository.ShareResolveRepository
import java.io.File

sealed class OrbPrepared : AutoCloseable {
    abstract val authStamp: String
    abstract val validUntil: Long

    /**
     * Empty by default, so closing Share or Video has no effect.
     */
    override fun close() {}

    data class External(
        val lease: OrbWorkerPool.Lease,
        val token: String,
        val cancel: File,
        override val authStamp: String,
        override val validUntil: Long,
    ) : OrbPrepared() {
        /** Decides on close whether the lease is returned to the pool or discarded. */
        var consumed = false

        override fun close() {
            if (consumed) lease.close() else lease.discard()
            // The cancel file is deleted whether the lease was closed or discarded.
            cancel.delete()
        }
    }

    /**
     * onAccept defaults to an empty lambda, so callers may leave it out.
     */
    data class Share(
        val platform: SharePlatform,
        val repository: ShareResolveRepository,
        val session: ShareSession,
        val files: List<ShareFile>,
        override val authStamp: String,
        override val validUntil: Long,
        val onAccept: () -> Unit = {},
    ) : OrbPrepared()

    data class Video(
        val value: VideoParseResult,
        override val authStamp: String,
        override val validUntil: Long,
    ) : OrbPrepared()
}
