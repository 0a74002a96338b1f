package com.eldeza.app.data.network

import org.json.JSONObject

/**
 * 迅雷网页登录凭据：pan.xunlei.com 登录后 localStorage 里 `credentials_<client id>` 的 JSON
 * （access_token、refresh_token、sub 即用户 id），外加页面的设备 id（`deviceid`）。
 */
object XunleiWebCredential {
    /** 在 *.xunlei.com 页面执行的 JS 表达式：返回 URI 编码的凭据 JSON（带 device_id），没有时为空串。 */
    const val READ_SCRIPT: String =
        "(function(){var k=Object.keys(localStorage).filter(function(x){return x.indexOf('credentials_')===0;})[0];" +
            "if(!k)return '';var c=JSON.parse(localStorage.getItem(k)||'{}');" +
            "c.device_id=c.device_id||(localStorage.getItem('deviceid')||'').replace(/^wdi10\\./,'');" +
            "return encodeURIComponent(JSON.stringify(c));})()"

    /** 凭据里登录要用的部分。 */
    data class Credential(val accessToken: String, val refreshToken: String, val userId: String, val deviceId: String)

    /** 解析粘贴或读出的凭据 JSON；缺访问令牌或不是 JSON 时为 null。 */
    fun parse(json: String): Credential? {
        val obj = runCatching { JSONObject(json.trim()) }.getOrNull() ?: return null
        val access = obj.optString("access_token").ifBlank { return null }
        return Credential(access, obj.optString("refresh_token"), obj.optString("sub").ifBlank { obj.optString("user_id") },
            obj.optString("device_id"))
    }
}
