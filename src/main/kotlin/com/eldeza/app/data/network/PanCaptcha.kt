package com.eldeza.app.data.network

/** 网页人机验证：[url] 是要打开的验证页，[captchaToken] 是当前的验证令牌。 */
data class PanCaptcha(
    val url: String,
    val captchaToken: String,
)
