/*
 * Callable wrapper that returns whatever DirectPartManifest.readPlan yields for part.
 */
package com.eldeza.app.data.download

import java.io.File

internal class ExistingPlanReader(
    private val part: File,
) {
    suspend operator fun invoke() = DirectPartManifest.readPlan(part)
}
