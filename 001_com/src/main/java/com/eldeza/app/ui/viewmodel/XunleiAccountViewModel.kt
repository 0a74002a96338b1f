/*
 * Drives Xunlei login from Compose state. Password and SMS logins pass through attempt, which
 * keeps the block for a later retry. Password, SMS and code-send requests run through launchLogin,
 * which cancels the previous job, toggles isLoading and routes a failure to errorMessage or, when
 * a verify URL comes back, to verifyRequest. sendSmsCode must run first to store the session that
 * loginWithSms needs, and it starts a 60-second resend cooldown.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.network.XunleiApiException
import com.eldeza.app.data.repository.XunleiAccountRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** 短信验证码重发冷却时间（毫秒） */
private const val SMS_RESEND_COOLDOWN_MS = 60_000L

/**
 * 「迅雷网盘」账号 ViewModel：账号密码 / 短信登录、网页凭据粘贴、退出。登录要求网页人机验证时
 * [verifyRequest] 给出 (验证地址, 设备 id)，验证完成后 [retryLoginAfterVerify] 以同一设备重试。
 */
class XunleiAccountViewModel(
    private val repository: XunleiAccountRepository,
) : ViewModel() {

    /**
     * Shares the repository's account flow as a StateFlow that starts at null and keeps the
     * upstream alive for five seconds after the last collector leaves.
     */
    val xunleiAccount: StateFlow<XunleiAccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /** 登录成功后的昵称（登录页据此提示并关闭）。 */
    var loggedInNickname by mutableStateOf<String?>(null)
        private set
    /**
     * Set when a login fails with a non-blank verify URL. The first value is that URL, and the
     * second is the device id the retry must reuse.
     */
    var verifyRequest by mutableStateOf<Pair<String, String>?>(null)
        private set
    /** 距可以重发短信验证码的秒数，0 为可以发送。 */
    var smsCooldownSeconds by mutableIntStateOf(0)
        private set

    private var addNewAccount = false
    private var deviceId = XunleiAccountRepository.newDeviceId()
    private var job: Job? = null
    /**
     * Holds the last login block, which retryLoginAfterVerify replays; the SMS send is not stored
     * here, so it is never replayed.
     */
    private var lastAttempt: (suspend () -> String)? = null
    private var smsSession: Pair<String, String>? = null // verification id, captcha token

    fun beginAddAccount() { addNewAccount = true }
    fun cancelAddAccount() { addNewAccount = false }

    /** 取消进行中的登录请求，清掉提示。 */
    fun cancelRequest() {
        job?.cancel()
        isLoading = false
        errorMessage = null
        verifyRequest = null
        loggedInNickname = null
    }

    fun loginWithPassword(username: String, password: String) =
        attempt { repository.loginWithPassword(username.trim(), password, deviceId, addNewAccount) }

    fun loginWithSms(phone: String, code: String) {
        val session = smsSession
        if (session == null) {
            errorMessage = "请先获取验证码"
            return
        }
        val (verificationId, captcha) = session
        attempt { repository.loginWithSms(phone.trim(), verificationId, code.trim(), deviceId, captcha, addNewAccount) }
    }

    /** 发送短信验证码；冷却中不重发。 */
    fun sendSmsCode(phone: String) {
        // Blocks a resend while the countdown runs or while any request is in flight.
        if (smsCooldownSeconds > 0 || isLoading) return
        launchLogin {
            smsSession = repository.sendSmsCode(phone.trim(), deviceId)
            startCooldown()
            // Returning null leaves loggedInNickname unchanged, since sending a code is not a
            // login.
            null
        }
    }

    /** 网页验证完成后以同一设备重试上一次登录。 */
    fun retryLoginAfterVerify() {
        verifyRequest = null
        // Re-running the stored block uses the same deviceId, because deviceId is renewed only
        // after a block returns.
        lastAttempt?.let { attempt(it) }
    }

    /** 保存网页登录凭据（粘贴的 JSON 或登录页读出的）。 */
    suspend fun saveWebCredential(json: String): Boolean {
        val ok = repository.saveWebCredential(json, addNewAccount)
        if (ok) addNewAccount = false
        return ok
    }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    private fun attempt(block: suspend () -> String) {
        lastAttempt = block
        // After a block returns, the add flag is cleared and a fresh device id is drawn for the
        // next login. On failure both stay, so a verification retry matches the device named in
        // verifyRequest.
        launchLogin { block().also { addNewAccount = false; deviceId = XunleiAccountRepository.newDeviceId() } }
    }

    private fun launchLogin(block: suspend () -> String?) {
        job?.cancel()
        isLoading = true
        errorMessage = null
        job = viewModelScope.launch {
            try {
                block()?.let { loggedInNickname = it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: XunleiApiException) {
                if (e.verifyUrl.isNotBlank()) verifyRequest = e.verifyUrl to deviceId else errorMessage = e.message
            } catch (e: Exception) {
                errorMessage = e.message ?: "登录失败"
            } finally {
                isLoading = false
            }
        }
    }

    private fun startCooldown() {
        viewModelScope.launch {
            val end = System.currentTimeMillis() + SMS_RESEND_COOLDOWN_MS
            while (System.currentTimeMillis() < end) {
                // Rounds the remaining milliseconds up. With 59,001 ms left this gives (59,001 +
                // 999) / 1000 = 60, so the display shows 60 until a full second has passed.
                smsCooldownSeconds = ((end - System.currentTimeMillis() + 999) / 1000).toInt()
                delay(1000)
            }
            smsCooldownSeconds = 0
        }
    }

    class Factory(
        private val repository: XunleiAccountRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == XunleiAccountViewModel::class)
            return XunleiAccountViewModel(repository) as T
        }
    }
}
