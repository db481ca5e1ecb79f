/*
 * Captures this process's logcat output into a bounded in-memory queue that the diagnostics export
 * reads with readTail. start launches a single reader thread running pump. pump appends lines and
 * readTail copies them out, both under the lock on lines, so a read never sees a half-trimmed
 * buffer.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import android.os.Process

/**
 * Keeps the last [MAX_LINES] lines of this process's log, read from logcat on a daemon thread
 * started once with the application, so that the diagnostics export can attach them.
 */
object DiagnosticLogBuffer {

    private const val MAX_LINES = 5000

    private val lines = ArrayDeque<String>()

    @Volatile
    private var started = false

    fun start(context: Context) {
        // Checking and setting the flag under one lock lets only the first of several concurrent
        // calls start a reader thread.
        synchronized(this) {
            if (started) return
            started = true
        }
        val thread = Thread({ pump() }, "diagnostic-log")
        // A daemon thread, so the reader blocked on logcat never keeps the process alive.
        thread.isDaemon = true
        thread.start()
    }

    fun readTail(): String = synchronized(lines) {
        // Every line ends with a newline, the last one included; an empty buffer gives an empty
        // string.
        if (lines.isEmpty()) "" else lines.joinToString(separator = "\n", postfix = "\n")
    }

    private fun pump() {
        // Where logcat can't be started (no such binary), the buffer stays empty and the export
        // says that no log was captured.
        runCatching {
            // --pid limits output to this process. Stderr is merged, so logcat's own error text
            // also lands in the buffer. The loop ends when logcat exits.
            val proc = ProcessBuilder("logcat", "-v", "time", "--pid=${Process.myPid()}")
                .redirectErrorStream(true)
                .start()
            proc.inputStream.bufferedReader().useLines { seq ->
                seq.forEach { line ->
                    synchronized(lines) {
                        lines.addLast(line)
                        if (lines.size > MAX_LINES) lines.removeFirst()
                    }
                }
            }
        }
    }
}
