/*
 * Connects to a Bluetooth scanner over the Serial Port Profile and turns its byte stream into
 * barcode strings delivered on the main thread. start ends any earlier session, then a background
 * thread checks permission and adapter state, opens an RFCOMM socket and polls the input,
 * collecting bytes until a CR, an LF or a 120 ms pause closes a code. stop closes the socket and
 * interrupts the thread, which ends the loop. The thread's cleanup clears the shared socket field
 * only if it still holds that thread's own socket, so a newer session is left alone.
 */
package com.lanlavo.fastpos.device

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Чтение штрихкодов с Bluetooth-сканера через SPP (RFCOMM).
 */
class BluetoothSppBarcodeReader(
    private val appContext: Context
) {
    private var worker: Thread? = null
    /**
     * Volatile because the worker thread writes it while stop reads and closes it from the
     * caller's thread.
     */
    @Volatile
    private var socket: BluetoothSocket? = null

    @SuppressLint("MissingPermission")
    fun start(
        deviceAddress: String,
        onBarcode: (String) -> Unit,
        onError: ((String) -> Unit)? = null
    ) {
        // Stopping first keeps one reader session at a time.
        stop()
        val address = deviceAddress.trim()
        // A blank address returns without starting a thread or calling onError.
        if (address.isEmpty()) return

        worker = thread(
            name = "bt-spp-barcode",
            start = true,
        ) {
            var currentSocket: BluetoothSocket? = null
            try {
                // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so
                // older versions skip the check.
                val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                if (!permissionGranted) {
                    postMain { onError?.invoke("\u0420\u203a\u0420\u0451\u0420\u0457\u0421\u0403\u0420\u0406\u0420\u00b0 \u0421\u0402\u0420\u00b0\u0420\u00b7\u0421\u0402\u0420\u00b5\u0421\u20ac\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 Bluetooth.") }
                    return@thread
                }
                val adapter = bluetoothAdapter(appContext)
                if (adapter == null) {
                    postMain { onError?.invoke("Bluetooth \u0420\u0405\u0420\u00b5 \u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0451\u0421\u2021\u0420\u00b5\u0420\u0405.") }
                    return@thread
                }
                if (!adapter.isEnabled) {
                    postMain { onError?.invoke("\u0420\u2019\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b5\u0421\u201a\u0420\u00b5 Bluetooth.") }
                    return@thread
                }
                val device = adapter.getRemoteDevice(address)
                currentSocket = device.createRfcommSocketToServiceRecord(SppUuid)
                // Published before connect so stop can close the socket and break a blocked
                // connect or read.
                socket = currentSocket
                currentSocket.connect()
                val input = currentSocket.inputStream
                val buffer = ByteArrayOutputStream()
                val readBuffer = ByteArray(256)
                var lastByteAtMs = 0L

                // Decodes the collected bytes as UTF-8, then resets the buffer. A trimmed result
                // that is empty is dropped, so whitespace-only input never reaches onBarcode.
                fun flushBuffered() {
                    if (buffer.size() <= 0) return
                    val raw = buffer.toString(Charsets.UTF_8)
                    buffer.reset()
                    val code = raw.trim()
                    if (code.isEmpty()) return
                    postMain { onBarcode(code) }
                }

                while (!Thread.currentThread().isInterrupted) {
                    // Polling available() instead of blocking in read lets the loop notice both
                    // the pause timeout and interruption.
                    val available = input.available()
                    if (available <= 0) {
                        val now = System.currentTimeMillis()
                        // Example: the scanner sends 12345 with no terminator; once 120 ms pass
                        // with nothing available, the code is flushed. The check runs after each
                        // 30 ms sleep, so the flush lands about 120 to 150 ms after the last byte.
                        if (buffer.size() > 0 && now - lastByteAtMs >= FlushTimeoutMs) {
                            flushBuffered()
                        }
                        Thread.sleep(IdlePollMs)
                        continue
                    }
                    val toRead = minOf(readBuffer.size, available)
                    val read = input.read(readBuffer, 0, toRead)
                    if (read < 0) break
                    var index = 0
                    while (index < read) {
                        // Masking gives 0..255, so the value compares cleanly with 10 and 13 and
                        // is written to the buffer as one byte.
                        val value = readBuffer[index].toInt() and 0xFF
                        lastByteAtMs = System.currentTimeMillis()
                        // For a CR LF pair the CR flushes the code and the LF finds an empty
                        // buffer, so no empty barcode is sent.
                        if (value == LF || value == CR) {
                            flushBuffered()
                        } else {
                            buffer.write(value)
                        }
                        index += 1
                    }
                }
            } catch (error: Exception) {
                // Failures that follow stop, an InterruptedException or any error while the thread
                // is interrupted, are not reported.
                if (error !is InterruptedException && !Thread.currentThread().isInterrupted) {
                    postMain { onError?.invoke(error.message ?: "\u0420\u201c\u0421\u0402\u0420\u00b5\u0421\u20ac\u0420\u0454\u0420\u00b0 \u0420\u0457\u0421\u0402\u0420\u0451 Bluetooth \u0421\u0403\u0420\u0454\u0420\u00b5\u0420\u0405\u0420\u00b5\u0421\u0402.") }
                }
            } finally {
                try {
                    currentSocket?.close()
                } catch (_: Exception) {
                }
                // Identity check: a newer session started meanwhile keeps its own socket in the
                // field.
                if (socket === currentSocket) socket = null
            }
        }
    }

    fun stop() {
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        // The interrupt also wakes the thread from its idle sleep, ending the loop.
        worker?.interrupt()
        worker = null
    }

    private fun postMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private companion object {
        val SppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val FlushTimeoutMs = 120
        const val IdlePollMs = 30L
        const val LF = 10
        const val CR = 13

        private fun bluetoothAdapter(context: Context): BluetoothAdapter? {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            return manager.adapter
        }
    }
}
