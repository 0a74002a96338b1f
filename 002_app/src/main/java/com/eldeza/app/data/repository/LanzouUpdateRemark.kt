package com.eldeza.app.data.repository

import com.eldeza.app.data.db.LanzouAccountDao

/** 改备注的实现（DAO）。 */
fun lanzouUpdateRemark(dao: LanzouAccountDao): suspend (String, String) -> Unit
        = { id, r -> dao.updateRemark(id, r) }
