package com.eldeza.app

import org.json.JSONObject
import org.junit.platform.launcher.LauncherSession
import org.junit.platform.launcher.LauncherSessionListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URI

/**
 * The stand-in server (stubs/standin.py), started once per test JVM before any test runs
 * ([StandInSession]); the program is pointed at it through `yunx.standin`, so no test reaches a
 * real host. [admin] adds data to it (posts, accounts...).
 */
object StandIn {
    val base: String by lazy {
        val process = ProcessBuilder("python3", File("stubs/standin.py").absolutePath, "--port", "0", "--exit-with-stdin")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine()?.trim()?.toIntOrNull()
            ?: error("stand-in did not start")
        "http://127.0.0.1:$port".also { System.setProperty("yunx.standin", it) }
    }

    /** POST [body] to the stand-in's `/_admin/<path>`; returns its JSON answer. */
    fun admin(path: String, body: JSONObject): JSONObject {
        val conn = URI("$base/_admin/$path").toURL().openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
        check(conn.responseCode == 200) { "stand-in admin $path: ${conn.responseCode} $text" }
        return JSONObject(text)
    }
}

class StandInSession : LauncherSessionListener {
    override fun launcherSessionOpened(session: LauncherSession) {
        StandIn.base
    }
}
