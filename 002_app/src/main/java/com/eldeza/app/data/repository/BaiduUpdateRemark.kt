package com.eldeza.app.data.repository

import com.eldeza.app.data.db.BaiduAccountDao

/** 改备注的实现（DAO）。 */
fun baiduUpdateRemark(dao: BaiduAccountDao): suspend (String, String) -> Unit
        = { id, r -> dao.updateRemark(id, r) }
