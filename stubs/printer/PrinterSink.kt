// Stand-in for a network thermal or label printer (raw TCP, as on port 9100): a TCP server on
// loopback that keeps the bytes of each connection as one print job, and answers the ESC/POS
// real-time status request DLE EOT n with one "online" status byte, as a printer does.
package stubs.printer

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

class PrinterSink(port: Int = 0) : AutoCloseable {

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    /** One entry per closed connection, in order. */
    val jobs: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.localPort

    /** The address the app's printer settings take (`host:port`). */
    val address: String get() = "127.0.0.1:$port"

    fun start(): PrinterSink = apply {
        thread(isDaemon = true, name = "printer-sink") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "printer-sink-job") { receive(socket) }
            }
        }
    }

    /** Waits until [count] jobs have arrived (or [timeoutMs] passed) and returns them. */
    fun awaitJobs(count: Int = 1, timeoutMs: Long = 5_000): List<ByteArray> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (jobs.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return synchronized(jobs) { jobs.toList() }
    }

    private fun receive(socket: Socket) {
        val job = ByteArrayOutputStream()
        socket.use { s ->
            val input = s.getInputStream()
            val out = s.getOutputStream()
            val buf = ByteArray(4096)
            while (true) {
                val n = runCatching { input.read(buf) }.getOrDefault(-1)
                if (n < 0) break
                val start = job.size()
                job.write(buf, 0, n)
                // DLE EOT n: reply 0x12, the status byte of a printer that is online with no error.
                // A client that has closed already loses the reply, not its job.
                val all = job.toByteArray()
                runCatching {
                    for (i in maxOf(0, start - 2) until all.size - 2) {
                        // The reply ignores n and is always 0x12. An ESC/POS printer instead
                        // answers DLE EOT 1, 2, 3 and 4 with four different bytes: its printer
                        // status, its offline cause, its error cause and its paper sensor state.
                        if (all[i] == 0x10.toByte() && all[i + 1] == 0x04.toByte()) out.write(0x12)
                    }
                    out.flush()
                }
            }
        }
        jobs += job.toByteArray()
    }

    override fun close() = server.close()
}
