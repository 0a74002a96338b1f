/*
 * Tests how the program starts by launching a fresh JVM after this one has set up the state to
 * check.
 */
package com.eldeza.app

import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.SingleInstance
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartupTest {
    @Test
    fun `a second start while one runs exits without a window`() {
        // This JVM takes the instance lock, so the child finds an instance already running.
        assertTrue(SingleInstance.acquire())
        // The child is expected to exit with code 0 and print the running-instance message without
        // opening a window.
        val (code, output) = ChildJvm.run("com.eldeza.app.MainKt")
        assertEquals(0, code, output)
        assertTrue("已有实例在运行" in output, output)
    }

    @Test
    fun `settings survive a restart`() {
        // Settings written here must be read back by a separate process.
        SettingsRepository().apply {
            downloadEngine = "gopeed"
            maxConcurrentDownloads = 5
            setCacheDir(java.io.File("/tmp/yunx-cache-test"))
            setWindowLastPosition(120, -40)
        }
        val (code, output) = ChildJvm.run(ReadSettings::class.java.name)
        assertEquals(0, code, output)
        // Only the child's last output line is compared, because earlier lines can hold other
        // output.
        assertEquals("gopeed 5 /tmp/yunx-cache-test (120, -40)", output.trim().lines().last())
        // Clears the cache folder setting so that later tests do not inherit it.
        SettingsRepository().setCacheDir(null)
    }
}

object ReadSettings {
    @JvmStatic
    fun main(args: Array<String>) {
        val s = SettingsRepository()
        println("${s.downloadEngine} ${s.getMaxConcurrentDownloads()} ${s.getCacheDir()} ${s.getWindowLastPosition()}")
    }
}
