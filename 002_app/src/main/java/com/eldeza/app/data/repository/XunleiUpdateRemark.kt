package com.eldeza.app.data.repository

import com.eldeza.app.data.db.XunleiAccountDao

/** 改备注的实现（DAO）。 */
fun xunleiUpdateRemark(dao: XunleiAccountDao): suspend (String, String) -> Unit
        = { id, r -> dao.updateRemark(id, r) }
