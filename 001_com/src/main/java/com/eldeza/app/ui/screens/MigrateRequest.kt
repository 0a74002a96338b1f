package com.eldeza.app.ui.screens

import java.io.File

// 目录迁移请求：存储类型、源目录与目标目录
private data class MigrateRequest(val kind: StorageKind, val source: File, val target: File)
