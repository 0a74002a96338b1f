/*
 * Adds delta to the shared counter before passing it to onBytes.
 */
package com.eldeza.app.data.download

import kotlin.jvm.internal.Ref

// 累加已写字节，并以 onBytes(delta) 回报
internal suspend fun reportWritten(written: Ref.LongRef, delta: Long, onBytes: suspend (Long) -> Unit) {
    written.element += delta
    onBytes(delta)
}
