/*
 * Suspends to read the stored Baidu account's cookie, or null when getAccount returns null.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.repository.BaiduAccountRepository

suspend fun loadBaiduCookie(repository: BaiduAccountRepository) = repository.getAccount()?.cookie
