/*
 * Routes account reads and writes, by a platform string, to one of ten per-platform DAOs on
 * AppDatabase that all work with MultiAccountEntity. The reads, observe and list, return an empty
 * flow or list for an unknown platform. The writes go through writeOps, which wraps each DAO's
 * primary, remark and delete functions in one WriteOps, or returns null so the write does nothing.
 * remove combines delete, list and setPrimary so that a primary account remains after a deletion.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.MultiAccountEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 统一的多账号目录接口：把各网盘 DAO 的差异收敛为 "platform → accounts" 的抽象。
 *
 * 支持的 platform 取值：
 *   "lanzou" / "pan115" / "pan123" / "xunlei" / "uc" / "c139" / "baidu" /
 *   "quark" / "guangya" / "ilanzou"
 *
 * 其他平台返回空列表，写操作是 no-op。
 */
class AccountDirectory(private val db: AppDatabase) {

    /** 订阅该平台下所有账号 */
    fun observe(platform: String): Flow<List<MultiAccountEntity>> = when (platform) {
        "lanzou" -> db.lanzouAccountDao().observeAccounts()
        "pan115" -> db.pan115AccountDao().observeAccounts()
        "pan123" -> db.pan123AccountDao().observeAccounts()
        "xunlei" -> db.xunleiAccountDao().observeAccounts()
        "uc" -> db.ucAccountDao().observeAccounts()
        "c139" -> db.c139AccountDao().observeAccounts()
        "baidu" -> db.baiduAccountDao().observeAccounts()
        "quark" -> db.quarkAccountDao().observeAccounts()
        "guangya" -> db.guangyaAccountDao().observeAccounts()
        "ilanzou" -> db.ilanzouAccountDao().observeAccounts()
        else -> flowOf(emptyList())
    }

    /**
     * One-shot snapshot with the same platform mapping as observe; an unknown platform gets an
     * empty list without touching the database.
     */
    suspend fun list(platform: String): List<MultiAccountEntity> = when (platform) {
        "lanzou" -> db.lanzouAccountDao().getAccounts()
        "pan115" -> db.pan115AccountDao().getAccounts()
        "pan123" -> db.pan123AccountDao().getAccounts()
        "xunlei" -> db.xunleiAccountDao().getAccounts()
        "uc" -> db.ucAccountDao().getAccounts()
        "c139" -> db.c139AccountDao().getAccounts()
        "baidu" -> db.baiduAccountDao().getAccounts()
        "quark" -> db.quarkAccountDao().getAccounts()
        "guangya" -> db.guangyaAccountDao().getAccounts()
        "ilanzou" -> db.ilanzouAccountDao().getAccounts()
        else -> emptyList()
    }

    /**
     * For an unknown platform writeOps is null, so the ?. chain skips the call without error.
     */
    suspend fun setPrimary(platform: String, id: String) {
        writeOps(platform)?.setPrimary?.invoke(id)
    }

    suspend fun setRemark(platform: String, id: String, remark: String) {
        writeOps(platform)?.setRemark?.invoke(id, remark)
    }

    /**
     * An unknown platform returns before any delete or query; the list is read only after the
     * delete so it reflects the remaining rows.
     */
    suspend fun remove(platform: String, id: String) {
        val ops = writeOps(platform) ?: return
        ops.delete(id)
        // 删除后若列表还有账号且无 primary，把第一个设为 primary
        val rest = list(platform)
        // Example: A (primary), B and C; removing A leaves [B, C] with no primary, so B becomes
        // primary. Removing B keeps A as primary, and an empty list changes nothing.
        if (rest.isNotEmpty() && rest.none { it.isPrimary }) {
            ops.setPrimary(rest.first().id)
        }
    }

    /**
     * Lets setPrimary, setRemark and remove share one code path whatever the concrete DAO type.
     */
    private class WriteOps(
        val setPrimary: suspend (String) -> Unit,
        val setRemark: suspend (String, String) -> Unit,
        val delete: suspend (String) -> Unit,
    )

    /**
     * Builds a fresh WriteOps from the DAO on every call.
     */
    private fun writeOps(platform: String): WriteOps? = when (platform) {
        "lanzou" -> db.lanzouAccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        "pan115" -> db.pan115AccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        "pan123" -> db.pan123AccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        "xunlei" -> db.xunleiAccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        "uc" -> db.ucAccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        "c139" -> db.c139AccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        "baidu" -> db.baiduAccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        "quark" -> db.quarkAccountDao().let {
            // Lambdas are used here because this DAO's remark method is updateRemark rather than
            // setRemark.
            WriteOps({ id -> it.setPrimary(id) }, { id, r -> it.updateRemark(id, r) }, { id -> it.deleteById(id) })
        }
        "guangya" -> db.guangyaAccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        "ilanzou" -> db.ilanzouAccountDao().let {
            WriteOps(it::setPrimary, it::setRemark, it::deleteById)
        }
        else -> null
    }
}
