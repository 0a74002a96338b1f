package com.eldeza.app.data.download

/** 返回一个始终产出 null 的提供者 */
internal fun NullResultProvider(): () -> Void? = { null }
