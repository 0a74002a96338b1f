package com.eldeza.app.data.repository

import com.eldeza.app.data.db.UCAccountDao

/** 改备注的实现（DAO）。 */
fun ucUpdateRemark(dao: UCAccountDao): suspend (String, String) -> Unit
        = { id, r -> dao.updateRemark(id, r) }
