package com.eldeza.app.ui

import com.eldeza.app.data.repository.Pan123AccountRepository

/**
 * 从 [Pan123AccountRepository] 读取当前 123 云盘账号的 access_token，
 * 供云盘视图使用；没有账号时返回 null。
 */
suspend fun pan123CloudTokenLookup(repository: Pan123AccountRepository): String? {
    // Null when no account is stored; the token is not validated here.
    return repository.getAccount()?.accessToken
}
