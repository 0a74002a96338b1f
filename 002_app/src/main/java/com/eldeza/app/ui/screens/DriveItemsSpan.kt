/*
 * Adapts an item-based span function to the index-based form a lazy grid calls, passing the grid's
 * span scope through unchanged; an index outside items throws from the list lookup.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

class DriveItemsSpan(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Lambda<GridItemSpan>(2), Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
        override fun invoke(scope: LazyGridItemSpanScope, it: Int): GridItemSpan = span(scope, items[it])
    }
