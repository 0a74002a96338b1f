/*
 * Forwards the desired value to GopeedEngine.applyRuntimeConfig and returns its Int result.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

internal class RuntimeConfigApplier(private val desired: Int) {
    suspend operator fun invoke(): Int = GopeedEngine.applyRuntimeConfig(desired)
}
