/*
 * Single-argument function that ignores its argument and always returns null.
 */
package com.eldeza.app.ui.screens

import kotlin.jvm.internal.Lambda

object NoItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
