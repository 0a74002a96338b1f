/*
 * Reads the stored Baidu account's cookie, giving null when getAccount returns no account.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.BaiduAccountRepository

suspend fun baiduDriveCookie(repository: BaiduAccountRepository): String? {
    return repository.getAccount()?.cookie
}
