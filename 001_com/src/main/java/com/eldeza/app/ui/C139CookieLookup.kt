package com.eldeza.app.ui

import com.eldeza.app.data.repository.C139AccountRepository

/**
 * 从 [C139AccountRepository] 读取当前 139 移动云账号的 cookie 字符串；
 * 没有账号时返回 null。
 */
suspend fun c139CookieLookup(repository: C139AccountRepository): String? {
    // Null when no account is stored; the cookie is not validated here.
    return repository.getAccount()?.cookie
}
