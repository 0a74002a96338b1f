/*
 * Adds bytes to the shared total via checkedTotal, then forwards them to onBytes.
 */
package com.eldeza.app.data.download

import kotlin.jvm.internal.Ref

internal suspend fun wroteBytes(
    total: Ref.LongRef,
    onBytes: suspend (Long) -> Unit,
    bytes: Long,
) {
    total.element = HlsDownloader.checkedTotal(total.element, bytes)
    onBytes(bytes)
}
