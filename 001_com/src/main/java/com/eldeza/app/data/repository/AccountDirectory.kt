/*
 * Maps a platform id string to that platform's account DAO in AppDatabase, so callers can read and
 * write account rows through one set of methods. Reads in observe and list dispatch on the id
 * directly. Writes go through writeOpsFor, which wraps the DAO's setPrimary, updateRemark and
 * deleteById calls in a WriteOps of suspend lambdas. remove chains a delete, a fresh list read and
 * possibly a setPrimary, in that order. An unknown platform id gives empty reads and makes every
 * write a no-op.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.MultiAccountEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 统一账号目录：按 platform id 返回各平台 DB 的账号行。
 *
 * 现有 10 平台：xunlei / pan115 / baidu / quark / lanzou / c139 / pan123 / uc / guangya / ilanzou
 * 各平台 DAO 使用自身命名（observeAccounts / getAccounts / setPrimary / updateRemark / deleteById），
 * 这里做一层统一映射，按平台 id 直接读写。
 */
class AccountDirectory(private val db: AppDatabase) {

    /** 观察指定平台的账号列表；未知平台返回空列表。 */
    fun observe(platform: String): Flow<List<MultiAccountEntity>> = when (platform) {
        "xunlei" -> db.xunleiAccountDao().observeAccounts()
        "pan115" -> db.pan115AccountDao().observeAccounts()
        "pan123" -> db.pan123AccountDao().observeAccounts()
        "baidu" -> db.baiduAccountDao().observeAccounts()
        "quark" -> db.quarkAccountDao().observeAccounts()
        "lanzou" -> db.lanzouAccountDao().observeAccounts()
        "c139" -> db.c139AccountDao().observeAccounts()
        "uc" -> db.ucAccountDao().observeAccounts()
        "guangya" -> db.guangyaAccountDao().observeAccounts()
        "ilanzou" -> db.ilanzouAccountDao().observeAccounts()
        else -> flowOf(emptyList())
    }

    /** 一次性读取指定平台的账号列表。 */
    suspend fun list(platform: String): List<MultiAccountEntity> = when (platform) {
        "xunlei" -> db.xunleiAccountDao().getAccounts()
        "pan115" -> db.pan115AccountDao().getAccounts()
        "pan123" -> db.pan123AccountDao().getAccounts()
        "baidu" -> db.baiduAccountDao().getAccounts()
        "quark" -> db.quarkAccountDao().getAccounts()
        "lanzou" -> db.lanzouAccountDao().getAccounts()
        "c139" -> db.c139AccountDao().getAccounts()
        "uc" -> db.ucAccountDao().getAccounts()
        "guangya" -> db.guangyaAccountDao().getAccounts()
        "ilanzou" -> db.ilanzouAccountDao().getAccounts()
        else -> emptyList()
    }

    /**
     * Does nothing for an unknown platform id; how the primary flag on the other rows changes is
     * left to the DAO's setPrimary.
     */
    suspend fun setPrimary(platform: String, id: String) {
        val ops = writeOpsFor(platform) ?: return
        ops.setPrimary(id)
    }

    /**
     * Forwards to the DAO's updateRemark; an unknown platform id makes this a no-op with no error.
     */
    suspend fun setRemark(platform: String, id: String, remark: String) {
        val ops = writeOpsFor(platform) ?: return
        ops.setRemark(id, remark)
    }

    /** 删除指定账号；删除后若仍有账号但无主账号，自动提升第一个为主账号。 */
    suspend fun remove(platform: String, id: String) {
        // Resolving ops first means an unknown platform skips both the delete and the later list
        // read.
        val ops = writeOpsFor(platform) ?: return
        ops.delete(id)
        // The list is read again after the delete so that the removed row is gone from it. For
        // example, deleting primary A from [A(primary), B, C] leaves [B, C] with no primary, so B
        // is promoted if getAccounts returns that order.
        val remaining = list(platform)
        // An empty list means the last account was removed, so there is nothing to promote.
        if (remaining.isEmpty()) return
        // 若当前无主账号，自动提升列表第一个
        if (remaining.none { it.isPrimary }) {
            // Reached only when no remaining row is primary, so deleting a non-primary account
            // leaves the existing primary as it is.
            ops.setPrimary(remaining.first().id)
        }
    }

    /**
     * Holds one platform's write calls as suspend lambdas, so setPrimary, setRemark and remove can
     * work without knowing which DAO type is behind them.
     */
    private class WriteOps(
        val setPrimary: suspend (String) -> Unit,
        val setRemark: suspend (String, String) -> Unit,
        val delete: suspend (String) -> Unit,
    )

    /**
     * Each branch runs on the DAO as receiver, so the one- and two-argument calls inside the
     * lambdas go to the DAO's members, not to this class's two-argument setPrimary. Returning null
     * for an unknown id is what the callers turn into early returns.
     */
    private fun writeOpsFor(platform: String): WriteOps? = when (platform) {
        "xunlei" -> db.xunleiAccountDao().run {
            // A new WriteOps capturing this DAO instance is built on every write call.
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "pan115" -> db.pan115AccountDao().run {
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "pan123" -> db.pan123AccountDao().run {
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "baidu" -> db.baiduAccountDao().run {
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "quark" -> db.quarkAccountDao().run {
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "lanzou" -> db.lanzouAccountDao().run {
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "c139" -> db.c139AccountDao().run {
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "uc" -> db.ucAccountDao().run {
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "guangya" -> db.guangyaAccountDao().run {
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        "ilanzou" -> db.ilanzouAccountDao().run {
            // The platform ids in this when must match those in observe and list. An id present in
            // only one of them would either read rows while ignoring writes, or the reverse.
            WriteOps(
                setPrimary = { id -> setPrimary(id) },
                setRemark = { id, remark -> updateRemark(id, remark) },
                delete = { id -> deleteById(id) },
            )
        }
        else -> null
    }
}
