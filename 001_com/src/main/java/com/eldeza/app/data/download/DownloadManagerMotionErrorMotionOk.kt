/*
 * Passes every argument unchanged to reportProgress; downloaded and lastAt are the caller's own
 * AtomicLong objects, so any change reportProgress makes is seen there.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity

import java.util.concurrent.atomic.AtomicLong

private suspend fun DownloadManager.motionErrorMotionOk(downloaded: AtomicLong, id: Long, total: Long, lastAt: AtomicLong, task: DownloadTaskEntity, value: Long) {
    this.reportProgress(downloaded, id, total, lastAt, task, value)
}
