/*
 * Returns whatever the repository's ensureAccessToken call yields for GuangYa, possibly null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.GuangYaAccountRepository

/**
 * 从 [GuangYaAccountRepository] 读取（必要时刷新）光鸭云盘的 access_token。
 */
suspend fun guangYaTokenResolver(repository: GuangYaAccountRepository): String? {
    return repository.ensureAccessToken()
}
