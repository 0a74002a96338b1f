package com.eldeza.app.ui

import com.eldeza.app.data.network.PanCaptcha
import com.eldeza.app.data.repository.XunleiAccountRepository

/**
 * 通过仓库刷新 web 验证码。
 */
suspend fun fetchWebCaptcha(
    deviceId: String,
    action: String,
    xunleiRepository: XunleiAccountRepository
): PanCaptcha = xunleiRepository.refreshWebCaptcha(deviceId, action)
