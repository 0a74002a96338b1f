/*
 * Turns an item key function into an index-based one by applying it to the item at that index.
 */
package com.eldeza.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class DriveItemsKeyOf(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
        override fun invoke(index: Int): Any = key(items[index])
    }
