/*
 * Wraps the GuangYa account repository for the login screens. Password and SMS login go through
 * attempt, which runs the request in the view model's scope, keeps it for cancelRequest, and turns
 * the outcome into a (success, reason) pair. An add-account flag set by beginAddAccount is passed
 * to each login and cleared only after a success. The current account is observed eagerly as a
 * state flow.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.GuangYaAccountEntity
import com.eldeza.app.data.network.GuangYaSmsChallenge
import com.eldeza.app.data.repository.GuangYaAccountRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 光鸭登录登出：密码登录、短信验证码登录（新手机号即注册）。结果为 (成功, 失败原因)。
 */
class GuangYaAccountViewModel(
    private val repository: GuangYaAccountRepository,
) : ViewModel() {

    /**
     * Collection starts at construction; the value is null until the repository first emits.
     */
    val guangyaAccount: StateFlow<GuangYaAccountEntity?> = repository.observeAccount().stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = null,
    )

    /** 从 beginAddAccount 到登录成功或取消：登录结果作为新账号加入，而不替换主账号。 */
    private var addNewAccount = false

    fun beginAddAccount() {
        addNewAccount = true
    }

    fun cancelAddAccount() {
        addNewAccount = false
    }

    suspend fun login(account: String, password: String): Pair<Boolean, String?> = attempt {
        repository.login(account, password, addNewAccount)
    }

    /** 发送短信验证码；成功时给出校验用的挑战，失败时给出原因。 */
    suspend fun sendSmsCode(phone: String): Pair<GuangYaSmsChallenge?, String?> = try {
        repository.sendSmsCode(phone) to null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A fixed fallback reason is used when the exception carries no message.
        null to (e.message ?: "发送验证码失败")
    }

    suspend fun smsLogin(phone: String, verificationId: String, smsCode: String, isExistingUser: Boolean): Pair<Boolean, String?> =
        attempt { repository.smsLogin(phone, verificationId, smsCode, isExistingUser, addNewAccount) }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    /** 取消进行中的登录请求（打开新的登录流程前）；被取消的登录结果为 (false, "已取消")。 */
    fun cancelRequest() {
        // Only the latest request is held, so only that one is cancelled.
        request?.cancel()
    }

    private var request: Job? = null

    private suspend fun attempt(block: suspend () -> String): Pair<Boolean, String?> {
        // Running in viewModelScope rather than the caller's coroutine lets cancelRequest cancel
        // the request alone. The block's returned string is discarded.
        val call = viewModelScope.async { block() }.also { request = it }
        return try {
            call.await()
            // Cleared only after success, so a failed attempt still counts as adding a new
            // account.
            addNewAccount = false
            true to null
        } catch (e: CancellationException) {
            // If the request itself was cancelled while the caller is still active, the result is
            // (false, "已取消"). If the caller was cancelled, the exception is rethrown.
            if (call.isCancelled && currentCoroutineContext().isActive) false to "已取消" else throw e
        } catch (e: Exception) {
            // Login failures without a message get the generic reason.
            false to (e.message ?: "登录失败")
        }
    }

    class Factory(private val repository: GuangYaAccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == GuangYaAccountViewModel::class)
            return GuangYaAccountViewModel(repository) as T
        }
    }
}
