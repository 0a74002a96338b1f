/*
 * Removes a saved account or re-checks one, keyed by a platform string such as "share:QUARK",
 * "video:DOUYIN" or "site:foo", and records the outcome in core.accountStates. Removal clears the
 * stored rows, any saved site login file and the platform's cookies. A check asks each platform's
 * API or repository whether the stored credential still works. Site logins are only checked for a
 * saved file.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.video.VideoParsers
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.repository.BaiduAccountRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.util.CookieCleaner

import java.io.File
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理账号移除，或验证已保存的账号并更新账号状态。
 */
internal suspend fun accountActionCheck(
    action: String,
    platform: String,
    core: OrbCore,
    target: OrbAccountTarget,
) {
    if (action == "accountRemove") {
        // The main-thread call runs before any stored data is cleared.
        withContext(Dispatchers.Main) { invalidateAfterAccountAction(core) }
        // Video platforms clear only rows for the name after the colon, e.g. "video:DOUYIN" gives
        // "DOUYIN"; unmatched other platforms clear nothing here.
        when (platform) {
            "share:C139" -> core.db.c139AccountDao().clear()
            "share:UC" -> core.db.ucAccountDao().clear()
            "share:BAIDU" -> core.db.baiduAccountDao().clear()
            "share:QUARK" -> core.db.quarkAccountDao().clear()
            "share:LANZOU" -> core.db.lanzouAccountDao().clear()
            "share:PAN115" -> core.db.pan115AccountDao().clear()
            "share:PAN123" -> core.db.pan123AccountDao().clear()
            "share:XUNLEI" -> core.db.xunleiAccountDao().clear()
            else -> if (platform.startsWith("video:")) core.db.videoAccountDao().clearPlatform(platform.substringAfter(':'))
        }
        // Picks the login file name: three video platforms map to fixed ids, "site:foo" gives
        // "foo", anything else gives null and skips the file step.
        val siteId = when (platform) {
            "video:BILIBILI" -> "bilibili"
            "video:DOUYIN" -> "douyin"
            "video:XHS" -> "xiaohongshu"
            else -> platform.takeIf { it.startsWith("site:") }?.substringAfter(':')
        }
        siteId?.let {
            // mkdirs lets the marker write below succeed even when the folder does not exist yet.
            val dir = File(AppContext.dataDir, "extractor/site-logins"); dir.mkdirs()
            File(dir, "$it.bin").delete()
            // Deletes the saved login and leaves a .revoked marker holding the current time in
            // milliseconds.
            File(dir, "$it.revoked").writeText(System.currentTimeMillis().toString())
        }
        val domains = when (platform) {
            "share:C139" -> OrbLoginPolicy.domains(SharePlatform.C139, "")
            "share:UC" -> listOf("uc.cn")
            "share:BAIDU" -> listOf("baidu.com")
            "share:QUARK" -> listOf("quark.cn")
            "share:LANZOU" -> OrbLoginPolicy.domains(SharePlatform.LANZOU, "")
            "share:PAN115" -> OrbLoginPolicy.domains(SharePlatform.PAN115, "")
            "share:PAN123" -> OrbLoginPolicy.domains(SharePlatform.PAN123, "")
            "share:XUNLEI" -> OrbLoginPolicy.domains(SharePlatform.XUNLEI, "")
            "site:x" -> orbWorkerSiteDomains["x"].orEmpty()
            else -> if (platform.startsWith("site:")) orbWorkerSiteDomains[platform.substringAfter(':')].orEmpty() else listOf(URI(target.url).host.removePrefix("www."))
        }
        // The native browser client also receives the target URL.
        if (OrbNativeBrowser.enabled) OrbNativeBrowser.client.clearCookies(domains, target.url) else CookieCleaner.clearCookiesForDomains(domains)
        core.accountStates[platform] = "未登录"
        return
    }

    // True only when an account is stored and its check passes; a missing account gives false. UC,
    // Baidu, Quark and Pan123 use the repository save result as the check.
    val authenticated = when (platform) {
        "share:C139" -> core.db.c139AccountDao().getAccount()?.let { C139Api().getQuota(it.authorization) != null } ?: false
        "share:UC" -> core.db.ucAccountDao().getAccount()?.let { UCAccountRepository(core.db.ucAccountDao(), UCApi()).saveUCAccount(it.cookie) } ?: false
        "share:BAIDU" -> core.db.baiduAccountDao().getAccount()?.let { BaiduAccountRepository(core.db.baiduAccountDao(), BaiduApi()).saveBaiduAccount(it.cookie) } ?: false
        "share:QUARK" -> core.db.quarkAccountDao().getAccount()?.let { QuarkAccountRepository(core.db.quarkAccountDao(), QuarkApi()).saveQuarkAccount(it.cookie) } ?: false
        "share:LANZOU" -> core.db.lanzouAccountDao().getAccount()?.let { LanzouApi().fetchLoginParams(it.cookie) != null } ?: false
        "share:PAN115" -> core.db.pan115AccountDao().getAccount()?.let { Pan115Api().fetchNickname(it.cookie) != null } ?: false
        "share:PAN123" -> core.db.pan123AccountDao().getAccount()?.let { Pan123AccountRepository(core.db.pan123AccountDao(), Pan123Api()).saveBrowserToken(it.accessToken) } ?: false
        "share:XUNLEI" -> core.db.xunleiAccountDao().getAccount()?.let { XunleiApi().verifyAccessToken(it.accessToken, it.deviceId, it.captchaToken) } ?: false
        else -> if (platform.startsWith("video:")) {
            // valueOf throws for a name that is not a VideoPlatform constant.
            val home = VideoPlatform.valueOf(platform.substringAfter(':'))
            // Counts as logged in when an active account and parser exist and validateCookie
            // returns non-null.
            core.db.videoAccountDao().getActive(home.name)?.let { VideoParsers.of(home)?.validateCookie(it.cookie) } != null
        } else {
            // Sites are not checked online; a saved .bin file counts as logged in.
            core.accountStates[platform] = "已保存，获取时验证"
            File(AppContext.dataDir, "extractor/site-logins/${platform.substringAfter(':')}.bin").isFile
        }
    }
    // Only a state still marked as checking is replaced, so the saved-site message from above
    // survives a success.
    if (core.accountStates[platform] == "正在检查") {
        core.accountStates[platform] = if (authenticated) "已登录" else "需要重新登录"
    }
    // A failed check always ends as needing a new login, whatever state was set before.
    if (!authenticated) core.accountStates[platform] = "需要重新登录"
}
