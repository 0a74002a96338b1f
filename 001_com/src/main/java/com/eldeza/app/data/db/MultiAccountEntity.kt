/*
 * Shared shape of per-platform account rows and the rule that picks the id, primary flag and
 * remark when an account is saved.
 */
package com.eldeza.app.data.db

interface MultiAccountEntity {
    val id: String
    val nickname: String
    val updatedAt: Long
    val isPrimary: Boolean
    val remark: String
}

/**
 * Id is the platform, a hyphen, then current epoch milliseconds in base 36.
 */
fun newAccountId(platform: String): String =
    "$platform-${System.currentTimeMillis().toString(36)}"

/**
 * 多账号 id 解析：
 * 无旧号时以平台名为 id 并设为主号；
 * 重连覆盖旧号（不新增 id、保留主号/备注），新增账号分配 `"平台-时间戳"` 唯一 id、不设主号。
 */
fun resolveAccountSlot(
    platform: String,
    existing: MultiAccountEntity?,
    newAccount: Boolean
): AccountSlot = when {
    existing == null -> AccountSlot(platform, isPrimary = true, remark = "")
    newAccount -> AccountSlot(newAccountId(platform), isPrimary = false, remark = "")
    else -> AccountSlot(existing.id, existing.isPrimary, existing.remark)
}
