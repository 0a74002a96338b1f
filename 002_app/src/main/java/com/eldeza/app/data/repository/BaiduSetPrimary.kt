package com.eldeza.app.data.repository

import com.eldeza.app.data.db.BaiduAccountDao

/** 设为主账号的实现（DAO）。 */
fun baiduSetPrimary(dao: BaiduAccountDao): suspend (String) -> Unit
        = { id -> dao.setPrimary(id) }
