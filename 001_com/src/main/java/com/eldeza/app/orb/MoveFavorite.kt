/*
 * Moves the target file to the original path and returns that path; Files.move throws if the
 * original already exists.
 */
package com.eldeza.app.orb

import java.io.File

internal fun moveFavorite(target: File, original: File): java.nio.file.Path = java.nio.file.Files.move(target.toPath(), original.toPath())
