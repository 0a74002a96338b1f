/*
 * Reads the stored chunk plan of a partial file through DirectPartManifest.
 */
package com.eldeza.app.data.download

import java.io.File

private suspend fun readExistingPlan(part: File): DirectPartManifest.Plan? =
    DirectPartManifest.readPlan(part)
