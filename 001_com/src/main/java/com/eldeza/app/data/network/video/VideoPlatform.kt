/*
 * Lists the source platforms with a display name and optional login settings for the login
 * WebView. needsLogin is derived from loginUrl or manualCookieOnly, and fromName maps a stored
 * constant name back to its entry.
 */
package com.eldeza.app.data.network.video

/** 视频来源平台。 */
enum class VideoPlatform(
    val displayName: String,
    /** 为空表示无需登录。 */
    val loginUrl: String = "",
    /** cookie 域名，仅登录平台需要。 */
    val cookieDomain: String = "",
    /** 一句话说明登录的好处。 */
    val loginBenefit: String = "",
    val manualCookieOnly: Boolean = false,
    /** 登录 WebView 用的 UA：默认 Windows Chrome。 */
    val loginUserAgent: String =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
    /** 非 null 时登录 WebView 使用该视口宽度（桌面布局）。 */
    val loginViewportWidth: Int? = null,
) {
    /**
     * Only the display name is given, so loginUrl stays empty and needsLogin is false.
     */
    DOUYIN("抖音"),
    /**
     * The positional arguments fill loginUrl, cookieDomain and loginBenefit in order. A width of
     * 1280 gives the login WebView a desktop layout.
     */
    XHS(
        "小红书",
        "https://www.xiaohongshu.com/login",
        "xiaohongshu.com",
        "小红书网页端要求登录后才能查看笔记，未登录解析会失败",
        loginViewportWidth = 1280,
    ),
    KUAISHOU("快手"),
    WEIBO("微博"),
    ACFUN("AcFun"),
    BILIBILI(
        "哔哩哔哩",
        "https://passport.bilibili.com/login",
        "bilibili.com",
        "登录后可解析更高清晰度；未登录只能拿到很低清的单文件",
    ),
    /**
     * manualCookieOnly = false equals the default, so needsLogin here comes only from the
     * non-blank loginUrl.
     */
    PIXIV(
        "Pixiv",
        "https://accounts.pixiv.net/login.php",
        "pixiv.net",
        "登录后可解析全部作品（含 R18 与受限作品）；未登录只能拿到一部分公开作品",
        manualCookieOnly = false,
    ),
    ;

    /**
     * Because the check uses isNotBlank, a whitespace-only loginUrl counts as no login.
     */
    val needsLogin: Boolean get() = loginUrl.isNotBlank() || manualCookieOnly

    companion object {
        /**
         * Compares the exact, case-sensitive constant name and returns null, not an exception,
         * when nothing matches.
         */
        fun fromName(name: String): VideoPlatform? = entries.firstOrNull { it.name == name }
    }
}
