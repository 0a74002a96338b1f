/*
 * Immutable record for moving one StorageKind from a source File to a target File.
 */
package com.eldeza.app.ui.screens

import java.io.File

internal data class MigrateRequest(val kind: StorageKind, val source: File, val target: File)
