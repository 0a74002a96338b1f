/*
 * Builds one JSON row for each account target, reporting whether a login is saved and what status
 * to show. Most "share:" platforms count as saved when their DAO returns an account, and Baidu
 * uses a settings flag instead. "video:" platforms check for an active video account for that
 * site, and any other platform checks for a login file under the data dir. A status recorded in
 * the core's accountStates map overrides the derived status.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext
import org.json.JSONObject
import java.io.File

internal suspend fun loadAccountRows(core: OrbCore): List<JSONObject> =
    orbAccountTargets.map { target ->
        val saved = when (target.platform) {
            "share:C139" -> core.db.c139AccountDao().getAccount() != null
            "share:UC" -> core.db.ucAccountDao().getAccount() != null
            "share:BAIDU" -> core.settings.optBoolean("officialBaiduLogin")
            "share:QUARK" -> core.db.quarkAccountDao().getAccount() != null
            "share:LANZOU" -> core.db.lanzouAccountDao().getAccount() != null
            "share:PAN115" -> core.db.pan115AccountDao().getAccount() != null
            "share:PAN123" -> core.db.pan123AccountDao().getAccount() != null
            "share:XUNLEI" -> core.db.xunleiAccountDao().getAccount() != null
            else -> if (target.platform.startsWith("video:")) {
                val site = target.platform.substringAfter(':')
                core.db.videoAccountDao().getActive(site) != null
            } else {
                // Other sites keep their saved login as a file under the data dir
                File(AppContext.dataDir, "extractor/site-logins/${target.platform.substringAfter(':')}.bin").isFile
            }
        }
        // With no recorded state, saved true gives "已保存，待检查" and saved false gives "未登录".
        val status = core.accountStates[target.platform] ?: if (saved) "已保存，待检查" else "未登录"
        JSONObject()
            .put("platform", target.platform)
            .put("label", target.label)
            .put("status", status)
            .put("saved", saved)
            .put("canLogin", true)
            .put("loginAvailable", target.platform in orbLoginEntries)
    }
