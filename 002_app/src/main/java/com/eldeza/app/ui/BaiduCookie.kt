package com.eldeza.app.ui

import com.eldeza.app.data.repository.BaiduAccountRepository

/** Get Baidu Pan Cookie */
suspend fun baiduCookie(baiduRepository: BaiduAccountRepository): String? =
    baiduRepository.getAccount()?.cookie
