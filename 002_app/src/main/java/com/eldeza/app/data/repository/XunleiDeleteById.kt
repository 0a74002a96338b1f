package com.eldeza.app.data.repository

import com.eldeza.app.data.db.XunleiAccountDao

/** 删账号的实现（DAO）。 */
fun xunleiDeleteById(dao: XunleiAccountDao): suspend (String) -> Unit
        = { id -> dao.deleteById(id) }
