/*
 * Adds bytes to total via checkedTotal before calling onBytes, so the count stands if onBytes
 * throws.
 */
package com.eldeza.app.data.download

import kotlin.jvm.internal.Ref

private suspend fun wroteNested(
    total: Ref.LongRef,
    onBytes: suspend (Long) -> Unit,
    bytes: Long,
) {
    total.element = HlsDownloader.checkedTotal(total.element, bytes)
    onBytes(bytes)
}
