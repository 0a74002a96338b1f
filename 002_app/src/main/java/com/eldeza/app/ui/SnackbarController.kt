package com.eldeza.app.ui

// ── kind 自动推断 ────────────────────────────────────────────
// 关键词规则：只要出现任一即判定为错误 / 成功 / 警告，都没有则按中性提示处理。
private val ERROR_HINTS = listOf("失败", "错误", "无法", "未知", "崩溃", "异常")
private val SUCCESS_HINTS = listOf("完成", "就绪", "恢复", "成功", "可用")
/**
 * "取消" puts cancellation notices under Warning rather than Info.
 */
private val WARNING_HINTS = listOf("过大", "不足", "耐心", "稍候", "取消")

/**
 * 提示条的全局控制器（单例 + 单例队列）。
 *
 *     SnackbarController.show("合并完成")
 *     SnackbarController.show("合并失败：ffmpeg 未响应", kind = SnackbarKind.Error)
 *
 * kind 省略时按消息关键词自动归类错误/成功/警告/提示色调。
 */
object SnackbarController {
    /** 单例生命周期内保活的队列。 */
    internal val queue = SnackbarEventQueue()

    /**
     * 入队一条提示。
     * @param message 展示文案
     * @param kind 色调；省略时按关键词推断
     */
    fun show(message: String, kind: SnackbarKind = inferKind(message)) {
        queue.show(message, kind)
    }

    // Checked in order, so a message with both an error and a success word, e.g. "恢复失败", is an
    // Error.
    private fun inferKind(message: String): SnackbarKind = when {
        ERROR_HINTS.any { message.contains(it) } -> SnackbarKind.Error
        SUCCESS_HINTS.any { message.contains(it) } -> SnackbarKind.Success
        WARNING_HINTS.any { message.contains(it) } -> SnackbarKind.Warning
        else -> SnackbarKind.Info
    }
}
