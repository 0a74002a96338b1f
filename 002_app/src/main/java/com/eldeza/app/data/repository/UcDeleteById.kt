package com.eldeza.app.data.repository

import com.eldeza.app.data.db.UCAccountDao

/** 删账号的实现（DAO）。 */
fun ucDeleteById(dao: UCAccountDao): suspend (String) -> Unit
        = { id -> dao.deleteById(id) }
