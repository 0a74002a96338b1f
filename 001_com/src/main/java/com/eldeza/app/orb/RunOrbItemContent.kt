/*
 * Maps each lazy-list index to a ContentCard showing that OrbItem.
 */
package com.eldeza.app.orb

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The index must fall within items, otherwise items[it] throws.
 */
@Composable
internal fun RunOrbItemContent(
    items: List<OrbItem>,
    core: OrbCore,
): @Composable LazyItemScope.(Int) -> Unit =
    {
        ContentCard(items[it], core)
    }
