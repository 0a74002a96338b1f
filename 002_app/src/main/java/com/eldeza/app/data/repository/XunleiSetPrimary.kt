package com.eldeza.app.data.repository

import com.eldeza.app.data.db.XunleiAccountDao

/** 设为主账号的实现（DAO）。 */
fun xunleiSetPrimary(dao: XunleiAccountDao): suspend (String) -> Unit
        = { id -> dao.setPrimary(id) }
