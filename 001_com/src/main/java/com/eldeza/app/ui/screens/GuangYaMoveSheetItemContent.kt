/*
 * Draws one row of the move sheet's lazy list. The entry at the given index is cast to ShareFile
 * and rendered with ShareFileRow, using a remembered click handler that passes the file to the
 * view model's selectFileForMove. Change flags for scope and index decide whether the body runs
 * again, and the two replace groups opened here close in reverse order.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel

internal class GuangYaMoveSheetItemContent(
    internal val items: List<Any?>,
    private val viewModel: GuangYaCloudViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
        @Composable
        override fun invoke(
            scope: LazyItemScope,
            index: Int,
            composer: Composer,
            changed: Int
        ) {
            var dirty: Int = changed
            sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
            // When the caller left these bits unset, the composer is asked and 4 (changed) or 2
            // (same) is recorded for the scope; the index check below records 32 or 16 the same
            // way.
            if (changed and 6 == 0) {
                dirty = dirty or (if (composer.changed(scope)) 4 else 2)
            }
            if (changed and 0x30 == 0) {
                dirty = dirty or (if (composer.changed(index)) 32 else 16)
            }
            // The body is skipped only when the masked bits equal 0x92, which includes scope same
            // (2) and index same (16), and the composer also allows skipping.
            if (dirty and 0x93 xor 0x92 != 0 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -632812321,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                    )
                }
                // This throws if the entry is not a ShareFile, and index must lie within items.
                val f: ShareFile = items[index] as ShareFile
                val model: GuangYaCloudViewModel = viewModel
                composer.startReplaceGroup(650170193)
                composer.startReplaceGroup(-2057235666)
                val fileKey: Any = f
                val modelKey: Any = model
                // scopeBits keeps only bits 1-3, so below (scopeBits and 0x70) xor 0x30 is 48 and
                // the file is always checked through composer.changed.
                val scopeBits: Int = dirty and 0xe
                // The click handler is re-created when the view model or the file changes
                var invalid: Boolean = composer.changedInstance(modelKey) or
                    (((scopeBits and 0x70) xor 0x30 > 32 && composer.changed(
                        fileKey
                    )) || scopeBits and 0x30 == 32)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered =
                        { model.selectFileForMove(f) }
                    composer.updateRememberedValue(remembered)
                }
                val onClick: Function0<Unit> = remembered as Function0<Unit>
                composer.endReplaceGroup()
                // scopeBits is at most 14, so shifting right by 3 and masking with 0xe passes 0,
                // and ShareFileRow compares its own arguments.
                ShareFileRow(
                    file = f,
                    onClick = onClick,
                    composer = composer,
                    changed = 0xe and (scopeBits shr 3)
                )
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
}
