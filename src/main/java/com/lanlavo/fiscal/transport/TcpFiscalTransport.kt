/*
 * Carries raw bytes between the program and a fiscal device over a TCP socket, trying the primary
 * port and then any fallback ports. connect() closes any earlier socket, then connectOnce stores
 * the socket and its streams in shared fields that read, write and clearReceive use. Calling read
 * or write before a successful connect fails, while clearReceive just returns.
 */
package com.lanlavo.fiscal.transport

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeoutException

class TcpFiscalTransport(
    private val host: String,
    private val port: Int,
    private val fallbackPorts: List<Int> = emptyList()
) : FiscalTransport {

    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    /**
     * Starts as the primary port and changes only on a successful connect, so a failed connect
     * leaves the previous value.
     */
    private var connectedPort: Int = port

    fun connectedPort(): Int = connectedPort

    // Tries the primary port first, then each distinct fallback port; rethrows the last failure.
    override fun connect() {
        // Releases the old streams before a reconnect opens new ones.
        close()
        var lastError: Exception? = null
        // Example: port 4999 with fallbacks [5000, 4999, 5000] tries 4999, then 5000.
        for (candidatePort in (listOf(port) + fallbackPorts.filter { it != port }).distinct()) {
            try { connectOnce(candidatePort); connectedPort = candidatePort; return } catch (e: Exception) { lastError = e }
        }
        throw (lastError ?: IOException("TCP connect failed to $host"))
    }

    private fun connectOnce(targetPort: Int) {
        val candidateSocket = Socket()
        candidateSocket.connect(InetSocketAddress(host, targetPort), 5_000)
        candidateSocket.keepAlive = true
        // A zero read timeout makes blocking reads wait indefinitely, so read() enforces its own
        // deadline by polling.
        candidateSocket.soTimeout = 0
        socket = candidateSocket
        input = candidateSocket.getInputStream()
        output = candidateSocket.getOutputStream()
    }

    override fun close() {
        // Each close is wrapped so that one failure does not stop the others, and the fields are
        // still reset.
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        input = null
        output = null
        socket = null
    }

    override fun clearReceive() {
        val stream = input ?: return
        // Discards only bytes already buffered; bytes arriving afterwards remain.
        while (stream.available() > 0) stream.read()
    }

    @Throws(IOException::class, InterruptedException::class, TimeoutException::class)
    override fun readByte(timeoutMs: Int): Int = read(1, timeoutMs)[0].toInt() and 0xFF

    @Throws(IOException::class, InterruptedException::class, TimeoutException::class)
    override fun read(maxLength: Int, timeoutMs: Int): ByteArray {
        val stream = input ?: error("TCP връзката не е отворена.")
        val data = ByteArray(maxLength)
        var offset = 0
        val deadline = System.currentTimeMillis() + timeoutMs
        while (offset < maxLength) {
            if (System.currentTimeMillis() > deadline) throw TimeoutException("TCP read timeout")
            if (stream.available() <= 0) {
                Thread.sleep(1)
                continue
            }
            // This may return fewer bytes than asked, so offset accumulates until all maxLength
            // bytes are filled.
            val read = stream.read(data, offset, maxLength - offset)
            if (read < 0) error("TCP stream closed")
            offset += read
        }
        return data
    }

    @Throws(IOException::class)
    override fun write(data: ByteArray, length: Int, timeoutMs: Int) {
        val stream = output ?: error("TCP връзката не е отворена.")
        // timeoutMs is not used here; the write blocks until the socket accepts the bytes.
        stream.write(data, 0, length)
        stream.flush()
    }
}
