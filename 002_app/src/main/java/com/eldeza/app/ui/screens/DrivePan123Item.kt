/*
 * Renders the pan123 account's grid cell: reads its quota from DriveQuotaViewModel and passes it,
 * with two click callbacks, to DriveAccountCard. When logged in, the primary click sets
 * showPan123Cloud to true and the secondary one sets showPan123Sheet to true, and both lambdas are
 * remembered in the composer across compositions. When logged out, the primary click is
 * onPan123Login and there is no secondary action.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

import kotlin.jvm.functions.Function3

internal class DrivePan123Item(
    private val pan123: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showPan123Cloud: MutableState<Boolean>,
    private val onPan123Login: () -> Unit,
    private val showPan123Sheet: MutableState<Boolean>,
) : Function3<LazyGridItemScope, Composer, Int, Unit> {
        override fun invoke(
            itemScope: LazyGridItemScope,
            composer: Composer,
            changed: Int,
        ) {
            // If the changed flags match this mask and the composer is skipping, the cell composed
            // last time is kept and nothing below runs, tracing included.
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
            if (isTraceInProgress()) {
                traceEventStart(
                    -875008160,
                    changed,
                    -1,
                    "com.eldeza.app.ui.screens.DriveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DriveScreen.kt:486)",
                )
            }
            // Subscribes this cell to the quota state, so each new value recomposes it; a null
            // quota is passed to the card as is.
            val quota: QuotaInfo? = driveQuotaViewModel.pan123Quota.collectAsState(null, composer, 0, 1).value
            composer.startReplaceGroup(-536699955)
            // isLoggedIn is re-read on each composition, so a login change switches which callback
            // the card gets.
            val onCloudClick: () -> Unit = if (pan123.isLoggedIn()) {
                composer.startReplaceGroup(-536698413)
                val invalid = composer.changed(showPan123Cloud)
                val cached = composer.rememberedValue()
                // Reuse the remembered callback unless the state holder changed
                val action = if (!invalid && cached !== Composer.Empty) {
                    @Suppress("UNCHECKED_CAST")
                    cached as () -> Unit
                } else {
                    val created: () -> Unit = { showPan123Cloud.value = true }
                    composer.updateRememberedValue(created)
                    created
                }
                composer.endReplaceGroup()
                action
            } else {
                onPan123Login
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-536692924)
            // Unlike the cloud lambda, this one is not checked against showPan123Sheet: once
            // stored, the same lambda is returned on every later composition of this branch.
            val onSecondaryAction: (() -> Unit)? = if (pan123.isLoggedIn()) {
                composer.startReplaceGroup(-536691373)
                val cached = composer.rememberedValue()
                val action = if (cached === Composer.Empty) {
                    val created: () -> Unit = { showPan123Sheet.value = true }
                    composer.updateRememberedValue(created)
                    created
                } else {
                    @Suppress("UNCHECKED_CAST")
                    cached as () -> Unit
                }
                composer.endReplaceGroup()
                action
            } else {
                null
            }
            composer.endReplaceGroup()
            DriveAccountCard(pan123, null, quota, onCloudClick, onSecondaryAction, composer, 0, 2)
            // Closes the trace section opened above; it is reached only when the skip branch was
            // not taken.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
