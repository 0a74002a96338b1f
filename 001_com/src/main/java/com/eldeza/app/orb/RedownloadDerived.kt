/*
 * Polls every 50 ms until the base item reaches the saved status, and throws if it stops in a
 * paused, stopped or waiting status.
 */
package com.eldeza.app.orb

import kotlinx.coroutines.delay

internal suspend fun awaitDerivedItem(base: OrbItem) {
    while (base.status != "已保存") {
        // error throws IllegalStateException, which ends the wait and passes the message to the
        // caller.
        if (base.status in listOf("需要处理", "等你选择", "已暂停", "已停止")) error("请先完成原文件的获取，再重试此操作")
        delay(50)
    }
}
