/*
 * Exposes Xunlei's remark update as a suspend function taking the account id, then the remark.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.XunleiAccountDao

/** 迅雷写备注：委托 dao.updateRemark。 */
private class XunleiUpdateRemarkOp(private val dao: XunleiAccountDao) : suspend (String, String) -> Unit {
    /**
     * Argument order matters, because both parameters are strings.
     */
    override suspend operator fun invoke(accountId: String, remark: String) {
        dao.updateRemark(accountId, remark)
    }
}
