/*
 * Lazily creates the process's single CefApp with double-checked locking, from CEF files that
 * JcefNativesInstaller must provide under the cache directory. Both init helpers only call app()
 * off the caller's thread. A failure is remembered in failed, so later calls return null at once
 * instead of trying again.
 */
package com.eldeza.app.ui.jcef

import com.eldeza.app.AppContext
import com.eldeza.app.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.friwi.jcefmaven.CefAppBuilder
import org.cef.CefApp
import java.io.File

/**
 * 进程内唯一的嵌入浏览器（JCEF）。CEF 组件由 [JcefNativesInstaller] 从随程序发布的压缩包解到
 * `AppContext.cacheDir/jcef-bundle`，不在运行时下载；找不到压缩包或初始化失败时 [app] 返回 null，
 * 网页登录与无头网页提取各自走不需要浏览器的退路。
 */
object JcefHolder {
    private const val TAG = "YunX-Jcef"
    private val lock = Any()

    @Volatile private var app: CefApp? = null
    @Volatile private var failed = false

    /** 在后台线程初始化，不阻塞调用方。 */
    fun initInBackground() {
        // A daemon thread, so a slow initialization does not keep the JVM alive at exit.
        Thread({ app() }, "YunX-JcefInit").apply { isDaemon = true }.start()
    }

    /** 在 IO 线程初始化并等它完成。 */
    suspend fun initBlocking() {
        withContext(Dispatchers.IO) { app() }
    }

    /** 浏览器实例；尚未初始化时就地初始化（会阻塞），不可用时返回 null。 */
    fun app(): CefApp? {
        // The fast path skips the lock. app is volatile, so a built instance is visible here.
        app?.let { return it }
        synchronized(lock) {
            app?.let { return it }
            // Checked under the lock, so after a failure no further install or build is attempted.
            if (failed) return null
            val dir = File(AppContext.cacheDir, "jcef-bundle")
            if (!JcefNativesInstaller.ensureInstalled(dir)) {
                failed = true
                Log.i(TAG, "未找到 CEF 组件，内置浏览器不可用")
                return null
            }
            return runCatching {
                CefAppBuilder().apply {
                    setInstallDir(dir)
                    setSkipInstallation(true)
                }.build()
            }.onFailure {
                failed = true
                Log.e(TAG, "CEF 初始化失败", it)
            }.getOrNull().also { app = it }
        }
    }

    /** 已初始化成功（不触发初始化）。 */
    fun isAvailable(): Boolean = app != null
}
