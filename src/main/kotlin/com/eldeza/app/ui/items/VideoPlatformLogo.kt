package com.eldeza.app.ui.items

import com.eldeza.app.data.network.video.VideoPlatform

/** 视频平台图标在资源中的路径（`logos/<平台名小写>.svg`）。 */
fun VideoPlatform.logoAsset(): String = "logos/${name.lowercase()}.svg"
