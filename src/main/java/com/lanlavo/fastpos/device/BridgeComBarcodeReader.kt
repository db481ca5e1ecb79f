/*
 * Polls a serial port through BridgeSerialClient on a background thread, collects incoming bytes
 * into lines, and passes each non-empty line to onBarcode on the main thread. Calling start always
 * stops the previous worker first, and stop interrupts the worker and drops it. When a read
 * throws, the message goes to onError on the main thread and the loop pauses for 600 ms before it
 * reads again.
 */
package com.lanlavo.fastpos.device

import android.os.Handler
import android.os.Looper
import com.lanlavo.fastpos.util.BridgeSerialClient
import kotlin.concurrent.thread

class BridgeComBarcodeReader {
    private var worker: Thread? = null

    fun start(
        bridgeHost: String,
        comPort: String,
        baudRate: Int,
        onBarcode: (String) -> Unit,
        onError: ((String) -> Unit)? = null
    ) {
        // Stopping first keeps one worker per instance, so a restart with new settings replaces
        // the old poller.
        stop()
        val host = bridgeHost.trim()
        val port = comPort.trim()
        if (host.isEmpty() || port.isEmpty()) return
        worker = thread(name = "bridge-com-barcode") {
            val lineBuffer = StringBuilder()
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val read = BridgeSerialClient.passiveRead(host, port, baudRate, 900)
                    val incoming = read.responseBytes
                    if (incoming.isEmpty()) continue
                    incoming.forEach { b ->
                        when (b.toInt() and 0xFF) {
                            // CR or LF ends a barcode, so a CRLF pair gives an empty second line,
                            // which the isNotEmpty check skips.
                            CR, LF -> {
                                val code = lineBuffer.toString().trim()
                                lineBuffer.clear()
                                if (code.isNotEmpty()) postMain { onBarcode(code) }
                            }
                            else -> {
                                val ch = (b.toInt() and 0xFF)
                                // Control bytes below 32 are dropped, and each other byte becomes
                                // the char with the same code, so 0x41 becomes 'A'.
                                if (ch >= 32) lineBuffer.append(ch.toChar())
                            }
                        }
                    }
                } catch (e: Exception) {
                    // After an interrupt the error is not reported, and the loop condition ends
                    // the thread.
                    if (!Thread.currentThread().isInterrupted) {
                        postMain { onError?.invoke(e.message ?: "Грешка при Bridge скенер.") }
                        try {
                            Thread.sleep(600)
                        } catch (ie: InterruptedException) {
                            // An interrupt during the pause ends the loop at once.
                            break
                        }
                    }
                }
            }
        }
    }

    fun stop() {
        worker?.interrupt()
        worker = null
    }

    private fun postMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    private companion object {
        const val CR = '\r'.code
        const val LF = '\n'.code
    }
}
