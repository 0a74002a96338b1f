/*
 * Reports whether the client's current generation differs from the given one.
 */
package com.eldeza.app.orb

internal suspend fun generationChanged(client: OrbNativeBrowserClient, generation: String): Boolean = client.readGeneration() != generation
