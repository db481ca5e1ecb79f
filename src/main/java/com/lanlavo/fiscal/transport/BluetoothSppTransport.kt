/*
 * Connects to a fiscal device over a Bluetooth RFCOMM socket by MAC address and exposes byte-level
 * read and write through FiscalTransport. connect() must run before any read or write, because the
 * socket and its two streams are held in shared fields that close() sets back to null. Reads poll
 * the input stream with short sleeps until a per-call deadline. Read, connect and interrupt
 * failures are rethrown as IOException with a Bulgarian message, while a read that simply times
 * out ends in TimeoutException.
 */
package com.lanlavo.fiscal.transport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.TimeoutException

/**
 * Bluetooth Classic SPP transport for fiscal devices.
 *
 * Reads poll [InputStream.available] before calling [InputStream.read]; when no data
 * arrives before the timeout, [readByte] throws [TimeoutException].
 */
class BluetoothSppTransport(private val macAddress: String) : FiscalTransport {

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override fun connect() {
        // Calling close() first lets connect() be called again: any earlier socket is released
        // before a new one is opened.
        close()
        val adapter = BluetoothAdapterAccess.adapter()
        check(adapter.isEnabled) { "Bluetooth е изключен." }
        adapter.cancelDiscovery()

        val device = adapter.getRemoteDevice(macAddress.trim())
        val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        val connected = openSocket(device, sppUuid)
            ?: error("Неуспешна Bluetooth връзка към $macAddress.")

        // Failures here are ignored: the timeout is set on a private inner socket found by
        // reflection, and that field may not exist.
        applySocketReadTimeout(connected, SOCKET_READ_TIMEOUT_MS)
        runCatching {
            // Keep-alive is also set through reflection, and any failure is dropped.
            connected.javaClass.getMethod("setKeepAlive", Boolean::class.javaPrimitiveType)
                .invoke(connected, true)
        }
        socket = connected
        input = connected.inputStream
        output = connected.outputStream
    }

    // Tries a secure RFCOMM socket, then an insecure one, then the hidden createRfcommSocket(1).
    private fun openSocket(device: BluetoothDevice, sppUuid: UUID): BluetoothSocket? {
        // Holds the failure from the most recent attempt, so the IOException thrown after all
        // three attempts fail wraps the last cause.
        var lastError: Exception? = null

        // Because runCatching is inline, the return inside each block exits openSocket as soon as
        // one connect() succeeds, and later attempts are skipped.
        runCatching {
            val s = device.createRfcommSocketToServiceRecord(sppUuid)
            s.connect()
            return s
        }.onFailure { lastError = it as? Exception ?: Exception(it) }

        runCatching {
            val s = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
            s.connect()
            return s
        }.onFailure { lastError = it as? Exception ?: Exception(it) }

        runCatching {
            val s = device.javaClass
                .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(device, 1) as BluetoothSocket
            s.connect()
            return s
        }.onFailure { lastError = it as? Exception ?: Exception(it) }

        lastError?.let { throw IOException(friendlyConnectError(it), it) }
        return null
    }

    override fun close() {
        // Each stream is closed in its own runCatching, so a failure on one still lets the others
        // close.
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        input = null
        output = null
        socket = null
    }

    override fun clearReceive() {
        input?.let { rx ->
            try {
                var drained = 0
                // Only bytes already buffered are discarded, at most 64 per call, so this never
                // blocks and may leave older data behind.
                while (drained < 64 && rx.available() > 0) {
                    rx.read()
                    drained++
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun readByte(timeoutMs: Int): Int {
        val rx = input ?: error("Bluetooth връзката не е отворена.")
        val deadline = System.currentTimeMillis() + timeoutMs
        var lastError: IOException? = null

        while (System.currentTimeMillis() < deadline) {
            // If available() fails it counts as zero pending bytes, and the loop sleeps instead of
            // throwing.
            val pending = runCatching { rx.available() }.getOrDefault(0)
            try {
                if (pending > 0) {
                    val value = rx.read()
                    return when {
                        // This IOException is caught below. Its message matches none of the
                        // transient patterns, so end of stream always ends in a wrapped
                        // IOException.
                        value == -1 -> throw IOException("Bluetooth връзката прекъсна.")
                        else -> value and 0xFF
                    }
                }
                Thread.sleep(POLL_INTERVAL_MS)
            } catch (_: SocketTimeoutException) {
                // Retry until overall deadline.
            } catch (e: IOException) {
                lastError = e
                // Errors whose text matches isTransientReadError are retried until the deadline;
                // all other read errors end the call immediately.
                if (!isTransientReadError(e)) {
                    throw IOException(friendlyReadError(e), e)
                }
                Thread.sleep(POLL_INTERVAL_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                throw IOException("Bluetooth четенето беше прекъснато.")
            }
        }

        // When a transient error happened before the deadline ran out, the caller gets that
        // IOException rather than a TimeoutException.
        lastError?.let { throw IOException(friendlyReadError(it), it) }
        throw TimeoutException("Bluetooth read timeout")
    }

    override fun read(maxLength: Int, timeoutMs: Int): ByteArray {
        // Each byte gets its own full timeout. With maxLength 4 and timeoutMs 500, the call can
        // take up to 2000 ms. It returns exactly maxLength bytes or throws.
        val buffer = ByteArray(maxLength)
        for (i in 0 until maxLength) {
            buffer[i] = readByte(timeoutMs).toByte()
        }
        return buffer
    }

    override fun write(data: ByteArray, length: Int, timeoutMs: Int) {
        val tx = output ?: error("Bluetooth връзката не е отворена.")
        // Writes the first length bytes of data. timeoutMs is not used here.
        tx.write(data, 0, length)
        tx.flush()
        // Short pause after each write.
        Thread.sleep(POST_WRITE_DELAY_MS)
    }

    private fun applySocketReadTimeout(bluetoothSocket: BluetoothSocket, timeoutMs: Int) {
        runCatching {
            val field = BluetoothSocket::class.java.getDeclaredField("mSocket").apply {
                isAccessible = true
            }
            (field.get(bluetoothSocket) as? Socket)?.soTimeout = timeoutMs
        }
    }

    private fun isTransientReadError(e: IOException): Boolean {
        // A null message becomes empty, so it is treated as a permanent error.
        val msg = e.message.orEmpty()
        return msg.contains("read failed", ignoreCase = true) ||
            msg.contains("read ret: -1", ignoreCase = true) ||
            msg.contains("socket might closed", ignoreCase = true)
    }

    private fun friendlyConnectError(cause: Exception): String {
        return "Неуспешна Bluetooth връзка с фискалното устройство. " +
            "Проверете дали е включено и сдвоено."
    }

    private fun friendlyReadError(cause: IOException): String {
        return "Bluetooth връзката с ФУ прекъсна. " +
            "Дръжте таблета близо до устройството и опитайте отново."
    }

    companion object {
        /**
         * 120 seconds is much longer than the per-call deadline in readByte, so that deadline
         * normally ends a read first.
         */
        private const val SOCKET_READ_TIMEOUT_MS = 120_000
        private const val POLL_INTERVAL_MS = 40L
        private const val POST_WRITE_DELAY_MS = 35L
    }
}
