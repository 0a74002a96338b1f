/*
 * Key function that returns null for every item, whatever argument it receives.
 */
package com.eldeza.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object DriveItemsDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
        override fun invoke(it: Any?): Nothing? = null
    }
