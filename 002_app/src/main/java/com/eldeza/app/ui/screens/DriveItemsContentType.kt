/*
 * Maps a grid index to a content type by applying the given function to the item at that index.
 */
package com.eldeza.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class DriveItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
