/*
 * Adapts a per-account span function to take an index: the span scope passes through and p2
 * selects the account from items.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class DriveItemsSpan(
    private val span: Function2<LazyGridItemSpanScope, DriveAccount, GridItemSpan>,
    private val items: List<DriveAccount>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span.invoke(p1, items.get(p2))
    }
}
