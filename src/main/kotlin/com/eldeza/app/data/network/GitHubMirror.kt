package com.eldeza.app.data.network

import com.eldeza.app.data.prefs.SettingsRepository

/**
 * GitHub 下载镜像：镜像是加在 GitHub 下载地址前面的前缀（空串表示直连）。
 * [activePrefix] 取设置里记下的最快镜像；[PRESETS] 为可轮换的镜像前缀。
 */
object GitHubMirror {
    /** 可轮换的镜像前缀（除 [activePrefix] 外再试的）。 */
    val PRESETS: List<String> = emptyList()

    /** 当前使用的镜像前缀；没有测得的镜像时为空串（直连）。 */
    fun activePrefix(): String = SettingsRepository().githubMirrorFastest.orEmpty()
}
