package com.eldeza.app.data.download

/**
 * 下载入口解析输出：
 * - GITHUB / GENERIC：url 为 GitHub 原 blob URL 或直链；headers 使用
 *   [com.eldeza.app.data.download.DownloadTunnelSpec.GITHUB_HEADERS] / [GENERIC_HEADERS]
 *   注入到真实下载请求上。
 * - ED2K：url 为解析后的直链；headers 为
 *   [com.eldeza.app.data.download.DownloadTunnelSpec.ED2K_HINT_HEADERS]。
 */
data class DownloadSource(
    val url: String,
    val headers: Map<String, String>,
)
