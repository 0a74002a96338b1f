/*
 * Removes the stored record for id through the manager's dao, suspending until delete returns.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskDao

private suspend fun DownloadManager.removeDaoRecord(id: Long) {
    this.dao.delete(id)
}
