/*
 * Keeps GuangYa accounts with their token pair and device identity, and hands out a current access
 * token. Password and SMS logins both end in save, which fetches the nickname and upserts the row.
 * ensureAccessToken reads the primary row, refreshes the pair once it is old and writes the new
 * pair back. One device id is cached in memory: getAccount overwrites it from the stored row, and
 * getDeviceId creates one when none is cached.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.GuangYaAccountDao
import com.eldeza.app.data.db.GuangYaAccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.GuangYaApi
import com.eldeza.app.data.network.GuangYaDevice
import com.eldeza.app.data.network.GuangYaSmsChallenge
import com.eldeza.app.data.network.GuangYaTokens
import com.eldeza.app.data.network.refreshToken
import com.eldeza.app.data.network.sendSmsCode
import com.eldeza.app.data.network.smsSignIn
import com.eldeza.app.data.network.smsSignUp
import com.eldeza.app.data.network.verifySmsCode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.MessageDigest
import java.util.UUID

/**
 * 光鸭云盘账号：密码或短信登录后保存令牌对与昵称，access_token 过期前用 refresh_token 换新。
 * 所有账号共用一个设备标识（[getDeviceId]），业务请求据此带设备头，令牌与之绑定。
 */
class GuangYaAccountRepository(
    private val dao: GuangYaAccountDao,
    private val api: GuangYaApi,
) {
    /**
     * Written by both getAccount and getDeviceId; it is volatile so that a value set on one thread
     * is seen by others before they take the lock.
     */
    @Volatile
    private var deviceId: String? = null
    /**
     * Lets only one refresh run at a time, so two callers cannot spend the same refresh token; the
     * second caller finds the row already updated.
     */
    private val refreshLock = Mutex()

    fun observeAccount(): Flow<GuangYaAccountEntity?> = dao.observeAccount()

    /**
     * Reading the account also caches its device id for later requests.
     */
    suspend fun getAccount(): GuangYaAccountEntity? = dao.getAccount()?.also { remember(it) }

    /** 设备标识：取已登录账号的，没有时生成一个并沿用。 */
    fun getDeviceId(): String = deviceId ?: synchronized(this) {
        // The second check inside the lock keeps racing threads on a single value. A new id is a
        // UUID with its dashes removed, which gives 32 hex characters.
        deviceId ?: UUID.randomUUID().toString().replace("-", "").also { deviceId = it }
    }

    fun cachedDeviceId(): String = getDeviceId()

    /** 主账号可用的 access_token；已过期时先刷新，刷新失败（登录已失效）返回 null。 */
    suspend fun ensureAccessToken(): String? = refreshLock.withLock {
        val account = getAccount() ?: return null
        // With updatedAt 0, the stored token is returned until 3,000,000 ms (50 minutes) have
        // passed, and each call after that refreshes.
        if (System.currentTimeMillis() - account.updatedAt < ACCESS_TOKEN_TTL_MS) return account.accessToken
        // The refresh uses the device stored with the account, not the cached one. On failure the
        // row is left unchanged and null is returned.
        val tokens = runCatching { api.refreshToken(account.refreshToken, device(account.deviceId)) }.getOrNull()
            ?: return null
        dao.upsert(account.copy(accessToken = tokens.accessToken, refreshToken = tokens.refreshToken, updatedAt = System.currentTimeMillis()))
        tokens.accessToken
    }

    suspend fun getAccessToken(): String? = ensureAccessToken()

    suspend fun accessToken(): String? = ensureAccessToken()

    /** 密码登录并保存；[addNew] 时作为新账号加入（主账号不变），否则替换当前主账号。返回昵称。 */
    suspend fun login(account: String, password: String, addNew: Boolean): String {
        val device = device(getDeviceId())
        return save(account, api.passwordSignIn(account, password, device), device, addNew)
    }

    suspend fun sendSmsCode(phone: String): GuangYaSmsChallenge = api.sendSmsCode(phone, device(getDeviceId()))

    /** 短信验证码登录；新用户（[isExistingUser] 为 false）以手机号为名注册。返回昵称。 */
    suspend fun smsLogin(phone: String, verificationId: String, code: String, isExistingUser: Boolean, addNew: Boolean): String {
        val device = device(getDeviceId())
        // The SMS code is first exchanged for a verification token, and sign-in or sign-up then
        // needs both the code and that token.
        val verificationToken = api.verifySmsCode(code, verificationId, device)
        val tokens = if (isExistingUser) {
            api.smsSignIn(phone, code, verificationToken, device)
        } else {
            // The phone number is passed twice: as the account and as the new user's name.
            api.smsSignUp(phone, phone, code, verificationToken, device)
        }
        return save(phone, tokens, device, addNew)
    }

    /** 退出主账号：删掉它，剩下的账号里最近的一个成为主账号。 */
    suspend fun logout() {
        val account = dao.getAccount() ?: return
        dao.deleteById(account.id)
        dao.getAccounts().firstOrNull()?.let { dao.setPrimary(it.id) }
    }

    private suspend fun save(account: String, tokens: GuangYaTokens, device: GuangYaDevice, addNew: Boolean): String {
        val info = api.getAccountInfo(tokens.accessToken)
        val current = dao.getAccount()
        // The same account logging in again updates its own row.
        val same = dao.getAccounts().firstOrNull { it.account == account }
        // An account that is already stored logs in again into its own row and never adds a new
        // one. Otherwise a new slot is requested only when addNew is set and a primary already
        // exists.
        val slot = resolveAccountSlot("guangya", same ?: current, addNew && same == null && current != null)
        dao.upsert(
            GuangYaAccountEntity(
                id = slot.id,
                accessToken = tokens.accessToken,
                refreshToken = tokens.refreshToken,
                deviceId = device.deviceId,
                deviceSign = device.deviceSign,
                account = account,
                nickname = info.nickname,
                isPrimary = slot.isPrimary,
                remark = slot.remark,
            ),
        )
        return info.nickname
    }

    private fun remember(account: GuangYaAccountEntity) {
        if (account.deviceId.isNotBlank()) deviceId = account.deviceId
    }

    /**
     * The sign is "div101." followed by the id and the SHA-1 of the id, so a given id always gives
     * the same sign.
     */
    private fun device(id: String) = GuangYaDevice(id, "div101.$id" + sha1(id))

    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        /** access_token 用到这么久就先换新（服务端给的有效期为 1 小时）。 */
        const val ACCESS_TOKEN_TTL_MS = 50 * 60 * 1000L
    }
}
