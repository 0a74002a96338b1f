package com.eldeza.app.data.download

// 默认的存储权限提供者：始终视为已授权。
suspend fun DownloadManager.storagePermissionProvider(): Boolean = true
