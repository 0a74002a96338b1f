/*
 * Signals that the source rejected a download over HTTP, keeping the status code.
 */
package com.talnoro.core

import java.io.IOException

class SourceRejected(val status: Int) : IOException(
    "来源拒绝本次下载（HTTP $status），已停止自动重试，请重新获取链接"
)
