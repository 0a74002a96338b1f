/*
 * Obtains a GuangYa access token by delegating to ensureAccessToken, yielding its value or null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.GuangYaAccountRepository

private class GuangYaResolveRepositoryLambda(
    private val guangyaRepository: GuangYaAccountRepository
) {
    suspend operator fun invoke(): String? = guangyaRepository.ensureAccessToken()
}
