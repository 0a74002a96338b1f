package com.eldeza.app.orb

// 在 IO 恢复包装内读取当前 ready generation。
private class ReadyGenerationValue(private val client: OrbNativeBrowserClient) {
    /**
     * The result is nullable, so callers must handle a missing value.
     */
    suspend fun read(): String? = recoverOrbIo { client.readReadyGeneration() }
}
