package com.eldeza.app.ui

import com.eldeza.app.data.repository.Pan115AccountRepository

/**
 * 从 [Pan115AccountRepository] 读取当前 115 云盘账号的 cookie 字符串，
 * 供云盘视图使用；没有账号时返回 null。
 */
suspend fun pan115CloudCookieLookup(repository: Pan115AccountRepository): String? {
    // Null when no account is stored; the cookie is not validated here.
    return repository.getAccount()?.cookie
}
