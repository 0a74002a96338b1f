/*
 * Implements suspend (String) -> Unit, so an instance is called like a function; each call passes
 * the id straight to dao.deleteById.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.BaiduAccountDao

/**
 * 百度网盘 ── 按 id 删除账号行。
 */
class BaiduAccountDeleter(
    private val dao: BaiduAccountDao
) : suspend (String) -> Unit {

    override suspend fun invoke(id: String) {
        dao.deleteById(id)
    }
}
