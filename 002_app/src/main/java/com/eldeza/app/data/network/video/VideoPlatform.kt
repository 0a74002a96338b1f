/*
 * Lists the platforms along with the login settings that login and cookie handling read. Entries
 * given only a display name keep empty login fields and the default desktop User-Agent.
 */
package com.eldeza.app.data.network.video

enum class VideoPlatform(
    val displayName: String,
    /** 登录页 URL，空串表示没有登录页 */
    val loginUrl: String = "",
    /** Cookie 所属域名 */
    val cookieDomain: String = "",
    /** 登录后能解锁什么，给用户看 */
    val loginBenefit: String = "",
    val manualCookieOnly: Boolean = false,
    /** 登录页使用的 User-Agent，默认桌面浏览器 UA */
    val loginUserAgent: String = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
    /** 登录页窗口 CSS px 宽；null 表示用设备默认 */
    val loginViewportWidth: Int? = null
) {
    DOUYIN("抖音"),
    /**
     * This is the only entry with a fixed login viewport width, 1280 CSS px.
     */
    XHS(
        displayName = "小红书",
        loginUrl = "https://www.xiaohongshu.com/login",
        cookieDomain = "xiaohongshu.com",
        loginBenefit = "小红书网页端要求登录后才能查看笔记，未登录解析会失败",
        loginViewportWidth = 1280
    ),
    KUAISHOU("快手"),
    WEIBO("微博"),
    ACFUN("AcFun"),
    BILIBILI(
        displayName = "哔哩哔哩",
        loginUrl = "https://passport.bilibili.com/login",
        cookieDomain = "bilibili.com",
        loginBenefit = "登录后可解析更高清晰度；未登录只能拿到很低清的单文件"
    ),
    PIXIV(
        displayName = "Pixiv",
        loginUrl = "https://accounts.pixiv.net/login.php",
        cookieDomain = "pixiv.net",
        loginBenefit = "登录后可解析全部作品（含 R18 与受限作品）；未登录只能拿到一部分公开作品"
    ),

    /** 未指定平台（如打开全部视频账号的管理页）；没有对应的解析器。 */
    UNKNOWN("未知");

    /**
     * True for XHS, BILIBILI and PIXIV, which set loginUrl. Every other entry keeps the empty
     * default and false manualCookieOnly.
     */
    val needsLogin: Boolean get() = loginUrl.isNotBlank() || manualCookieOnly

    companion object {
        /**
         * Matches the enum constant name exactly and case-sensitively, not displayName, so
         * "bilibili" returns null.
         */
        fun fromName(name: String): VideoPlatform? = VideoPlatform.entries.firstOrNull { it.name == name }

        /** 同 [fromName]：账号页以平台名作 id。 */
        fun fromId(id: String): VideoPlatform? = fromName(id)
    }
}
