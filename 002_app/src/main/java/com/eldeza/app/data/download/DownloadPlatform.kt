/*
 * String tags that record which source a download task came from: cloud drives, magnet and ed2k
 * links, GitHub or generic links, the browser tunnel, and video. The video tags include one per
 * video platform. forVideoPlatform translates the VideoPlatform enum into these video tags, so
 * callers pass plain strings rather than the enum.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.network.video.VideoPlatform

/**
 * 下载任务来源平台（与 ParseEngine / 网盘支持的平台对齐）。
 * video 为统流引擎；各视频平台另有显式标识。
 * browser 为安全隧道。
 */
object DownloadPlatform {
    // 网盘
    const val QUARK = "quark"
    const val UC = "uc"
    const val XUNLEI = "xunlei"
    const val BAIDU = "baidu"
    const val C139 = "c139"
    const val PAN123 = "pan123"
    const val PAN115 = "pan115"
    const val GUANGYA = "guangya"
    const val ILANZOU = "ilanzou"
    const val LANZOU = "lanzou"
    // 磁力
    const val MAGNET = "magnet"
    const val ED2K = "ed2k"
    const val GITHUB = "github"
    const val GENERIC = "generic"
    // 安全隧道
    const val BROWSER = "browser"
    // 视频（统流）
    const val VIDEO = "video"
    /**
     * Each per-platform tag adds a "video_" prefix to the bare VIDEO tag, so VIDEO_XHS is
     * "video_xhs".
     */
    const val VIDEO_BILIBILI = "video_bilibili"
    const val VIDEO_DOUYIN = "video_douyin"
    const val VIDEO_KUAISHOU = "video_kuaishou"
    const val VIDEO_WEIBO = "video_weibo"
    const val VIDEO_XHS = "video_xhs"
    const val VIDEO_ACFUN = "video_acfun"
    const val VIDEO_PIXIV = "video_pixiv"

    /** ParseEngine 平台枚举 → 下载平台标识。 */
    fun forVideoPlatform(platform: VideoPlatform): String = when (platform) {
        // This when has no else branch, so a new VideoPlatform entry will not compile until it is
        // mapped here.
        VideoPlatform.BILIBILI -> VIDEO_BILIBILI
        VideoPlatform.DOUYIN -> VIDEO_DOUYIN
        VideoPlatform.KUAISHOU -> VIDEO_KUAISHOU
        VideoPlatform.WEIBO -> VIDEO_WEIBO
        VideoPlatform.XHS -> VIDEO_XHS
        VideoPlatform.ACFUN -> VIDEO_ACFUN
        VideoPlatform.PIXIV -> VIDEO_PIXIV
        // An unrecognised platform gets the plain "video" tag instead of a per-platform one.
        VideoPlatform.UNKNOWN -> VIDEO
    }
}
