package com.eldeza.app.data.repository

import com.eldeza.app.data.db.LanzouAccountDao

/** 删账号的实现（DAO）。 */
fun lanzouDeleteById(dao: LanzouAccountDao): suspend (String) -> Unit
        = { id -> dao.deleteById(id) }
