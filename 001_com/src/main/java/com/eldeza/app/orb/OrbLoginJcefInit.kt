/*
 * Makes sure JCEF is initialized before a login browser is created.
 */
package com.eldeza.app.orb

import com.eldeza.app.ui.jcef.JcefHolder

/** 球登录：确保 JCEF 已初始化 */
internal object OrbLoginJcefInit {
    suspend fun run() {
        JcefHolder.initBlocking()
    }
}
