package com.eldeza.app

import java.io.File
import java.util.concurrent.TimeUnit

/** Runs a main class of this build in a new JVM (a fresh start of the program). */
object ChildJvm {
    fun run(mainClass: String, vararg args: String, timeoutSeconds: Long = 60, env: Map<String, String> = emptyMap()): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").absolutePath
        val process = ProcessBuilder(
            listOf(java, "-Djava.awt.headless=true", "-Dyunx.standin=${StandIn.base}", "-cp", System.getProperty("java.class.path"), mainClass) + args,
        ).redirectErrorStream(true).apply { environment().putAll(env) }.start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { "child JVM did not end: $output" }
        return process.exitValue() to output
    }
}
