/*
 * Returns whatever access token the repository's ensureAccessToken yields, which may be null.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.repository.GuangYaAccountRepository

private suspend fun guangYaAccessToken(repository: GuangYaAccountRepository): String? =
    repository.ensureAccessToken()
