package com.eldeza.app.data.repository

import com.eldeza.app.data.db.UCAccountDao

/** 设为主账号的实现（DAO）。 */
fun ucSetPrimary(dao: UCAccountDao): suspend (String) -> Unit
        = { id -> dao.setPrimary(id) }
