package com.eldeza.app.data.download

import com.eldeza.app.data.gopeed.GopeedEngine

/** 按期望并发数向引擎应用运行时配置，返回引擎的应用结果。 */
internal fun applyDesiredRuntimeConfig(desired: Int): Int? =
    GopeedEngine.applyRuntimeConfig(desired)
