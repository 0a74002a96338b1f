package com.eldeza.app.data.network

/** 光鸭账号请求带的设备：标识与签名。 */
data class GuangYaDevice(val deviceId: String, val deviceSign: String)

/** 登录或刷新得到的令牌对；[expiresIn] 为 access_token 有效秒数，[userId] 为账号 id。 */
data class GuangYaTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long = 0,
    val userId: String = "",
)

/** 已发出的短信验证码：[verificationId] 交给校验，[isExistingUser] 决定登录还是注册。 */
data class GuangYaSmsChallenge(val verificationId: String, val isExistingUser: Boolean)
