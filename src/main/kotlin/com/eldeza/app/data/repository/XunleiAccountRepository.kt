/*
 * Stores Xunlei token accounts and keeps the current row's tokens up to date. The password and SMS
 * logins first get a captcha token from `initCaptcha`, then sign in. The web login parses pasted
 * JSON instead. All three end in the private `save`, which asks the API for user info and then
 * chooses a slot through `resolveAccountSlot`. Refreshing tokens and captcha tokens copies the
 * current row and writes it back. The other getters just read single fields of whatever row
 * `getAccount` returns.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.XunleiAccountDao
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.PanCaptcha
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.XunleiTokens
import com.eldeza.app.data.network.XunleiWebCredential
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * 迅雷账号仓库：登录（账号密码、短信、网页凭据）后把令牌、设备 id 与用户 id 存进数据库，
 * 刷新令牌与验证码令牌时写回当前账号。
 */
class XunleiAccountRepository(
    private val dao: XunleiAccountDao,
    private val api: XunleiApi,
) {
    fun observeAccount(): Flow<XunleiAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): XunleiAccountEntity? = dao.getAccount()

    suspend fun getAccessToken(): String? = getAccount()?.accessToken

    suspend fun getCaptchaToken(): String? = getAccount()?.captchaToken

    suspend fun getUserId(): String? = getAccount()?.userId

    /** 写回当前账号刷新后的令牌。 */
    suspend fun updateTokens(accessToken: String, refreshToken: String) {
        // With no current account the new tokens are discarded silently. Otherwise they are
        // written along with a new `updatedAt`.
        val account = getAccount() ?: return
        dao.upsert(account.copy(accessToken = accessToken, refreshToken = refreshToken, updatedAt = System.currentTimeMillis()))
    }

    /**
     * 用当前账号的刷新令牌换新令牌并保存；[deviceId] 为空时用账号自己的。没有账号、没有刷新令牌
     * 或刷新失败时返回 null，已存的令牌不变。
     */
    suspend fun refreshAccessToken(api: XunleiApi, deviceId: String = ""): Pair<String, String>? {
        // Uses the `api` argument, not the repository's own field.
        val account = getAccount() ?: return null
        if (account.refreshToken.isBlank()) return null
        // A blank `deviceId` falls back to the account's own device id. The account's `authType`
        // is always passed.
        val result = api.refreshToken(account.refreshToken, deviceId.ifBlank { account.deviceId }, account.authType)
        // The first element is saved as the access token and the second as the refresh token. On
        // null, the stored tokens stay as they were.
        if (result != null) updateTokens(result.first, result.second)
        return result
    }

    /**
     * 为 [action] 取新的验证码令牌并存进当前账号。需要网页验证时抛出带验证地址的
     * [com.eldeza.app.data.network.XunleiApiException]。
     */
    suspend fun refreshWebCaptcha(action: String, meta: String): PanCaptcha {
        // Throws `IllegalStateException` when no account exists.
        val account = getAccount() ?: error("没有迅雷账号")
        // The account's previous captcha token goes into the request. Its replacement is stored
        // right after.
        val captcha = api.initCaptcha(action, account.deviceId, meta, account.captchaToken)
        dao.upsert(account.copy(captchaToken = captcha.captchaToken))
        return captcha
    }

    /** 账号密码登录；成功返回昵称。 */
    suspend fun loginWithPassword(username: String, password: String, deviceId: String, addNew: Boolean): String {
        // The action string names the sign-in endpoint and the username is passed as the metadata.
        // The same captcha token is then used for both sign-in and `save`.
        val captcha = api.initCaptcha("POST:/v1/auth/signin", deviceId, username)
        return save(api.signIn(username, password, deviceId, captcha.captchaToken), deviceId, captcha.captchaToken, "password", addNew)
    }

    /** 发送短信验证码，返回 (verification_id, 验证码令牌)。 */
    suspend fun sendSmsCode(phone: String, deviceId: String): Pair<String, String> {
        val captcha = api.initCaptcha("POST:/v1/auth/verification", deviceId, phone)
        // The pair is (verification id, captcha token). The caller must pass that same captcha
        // token to `loginWithSms`.
        return api.sendSmsCode(phone, deviceId, captcha.captchaToken) to captcha.captchaToken
    }

    /** 短信验证码登录；成功返回昵称。 */
    suspend fun loginWithSms(phone: String, verificationId: String, code: String, deviceId: String, captchaToken: String, addNew: Boolean): String =
        save(api.smsSignIn(phone, verificationId, code, deviceId, captchaToken), deviceId, captchaToken, "sms", addNew)

    /** 保存网页登录凭据（粘贴或从登录页读出的 JSON）；令牌无效时返回 false。 */
    suspend fun saveWebCredential(json: String, addNew: Boolean = false): Boolean {
        // Unparseable JSON returns false. A credential without a device id gets a freshly
        // generated one.
        val credential = XunleiWebCredential.parse(json) ?: return false
        val deviceId = credential.deviceId.ifBlank { newDeviceId() }
        // Any failure inside `save`, such as a rejected token in `userInfo`, becomes false.
        return runCatching {
            // Web credentials carry no captcha token, so an empty one is stored.
            save(XunleiTokens(credential.accessToken, credential.refreshToken, credential.userId), deviceId, "", "web", addNew)
        }.isSuccess
    }

    /** 退出当前账号（有其他账号时下一个成为主账号）。 */
    suspend fun logout() {
        // Deletes only the current row and does nothing when there is none.
        getAccount()?.let { dao.deleteById(it.id) }
    }

    private suspend fun save(tokens: XunleiTokens, deviceId: String, captchaToken: String, authType: String, addNew: Boolean): String {
        // The user-info request validates the tokens. If it throws, nothing is stored.
        val (userId, nickname) = api.userInfo(tokens.accessToken, deviceId, captchaToken)
        val current = getAccount()
        // The same user logging in again replaces that row instead of adding a second one.
        val sameUser = current?.takeIf { it.userId == userId } ?: dao.getAccounts().firstOrNull { it.userId == userId }
        // As with cookie accounts, a new slot is requested only when asked for, when no row has
        // this user id, and when some row exists.
        val slot = resolveAccountSlot("xunlei", sameUser ?: current, addNew && sameUser == null && current != null)
        dao.upsert(
            XunleiAccountEntity(
                id = slot.id, accessToken = tokens.accessToken, refreshToken = tokens.refreshToken, deviceId = deviceId,
                captchaToken = captchaToken, nickname = nickname, authType = authType, userId = userId,
                isPrimary = slot.isPrimary, remark = slot.remark,
            ),
        )
        // The nickname comes from `userInfo`, not from the login response.
        return nickname
    }

    companion object {
        /**
         * A random UUID without its dashes gives 32 hex characters.
         */
        fun newDeviceId(): String = UUID.randomUUID().toString().replace("-", "")
    }
}
