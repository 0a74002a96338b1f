package com.eldeza.app.data.repository

import com.eldeza.app.data.db.LanzouAccountDao

/** 设为主账号的实现（DAO）。 */
fun lanzouSetPrimary(dao: LanzouAccountDao): suspend (String) -> Unit
        = { id -> dao.setPrimary(id) }
