/*
 * Marks a task complete with one DAO call; arguments go positionally as id, status, path, avg.
 */
package com.eldeza.app.data.download

/** 以状态 3 写入完成路径与平均速度 */
internal suspend fun DownloadManager.completeWithAvg(id: Long, path: String, avg: Long) {
    dao.complete(
        id,
        3,
        path,
        avg
    )
}
