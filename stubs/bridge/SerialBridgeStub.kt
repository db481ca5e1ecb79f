// Stand-in for FastBridge, the PC service that opens COM ports for the app (scanner, scale,
// fiscal bridge): its HTTP API on loopback (`GET /api/devices`, `POST /api/serial/connect|send|
// disconnect`), answering each send with the bytes queued for that port and request, and keeping
// what was sent.
package stubs.bridge

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import java.util.UUID

class SerialBridgeStub(val comPorts: List<String> = listOf("COM3")) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val sessions = mutableMapOf<String, String>()
    private val answers = mutableMapOf<Pair<String, String>, ArrayDeque<ByteArray>>()

    /** (port, payload) of every send, in order; an empty payload is a passive read. */
    val sent: MutableList<Pair<String, ByteArray>> = Collections.synchronizedList(mutableListOf())

    /** The bridge host the app's settings take. */
    val host: String get() = "127.0.0.1:${server.address.port}"

    /** The next send of [request] on [port] gets [response]; unmatched sends get no bytes. */
    @Synchronized
    fun queue(port: String, request: ByteArray, response: ByteArray) {
        answers.getOrPut(port to b64(request)) { ArrayDeque() }.addLast(response)
    }

    init {
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): SerialBridgeStub = apply { server.start() }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, reply) = synchronized(this) {
            when ("${ex.requestMethod} $path") {
                "GET /api/devices" -> 200 to JsonObject().apply {
                    add("comPorts", com.google.gson.JsonArray().apply { comPorts.forEach { add(it) } })
                }
                "POST /api/serial/connect" -> {
                    val port = obj(body).get("portName")?.asString.orEmpty()
                    if (port !in comPorts) {
                        400 to detail("Портът $port не е наличен.")
                    } else {
                        val id = UUID.randomUUID().toString()
                        sessions[id] = port
                        200 to JsonObject().apply { addProperty("sessionId", id) }
                    }
                }
                "POST /api/serial/send" -> {
                    val o = obj(body)
                    val port = sessions[o.get("sessionId")?.asString]
                    if (port == null) {
                        404 to detail("Няма такава сесия.")
                    } else {
                        val payload = o.get("payloadBase64")?.asString.orEmpty()
                        sent += port to Base64.getDecoder().decode(payload)
                        val response = answers[port to payload]?.removeFirstOrNull() ?: ByteArray(0)
                        200 to JsonObject().apply {
                            addProperty("responseBase64", b64(response))
                            addProperty("elapsedMs", 0)
                        }
                    }
                }
                "POST /api/serial/disconnect" -> {
                    sessions.remove(obj(body).get("sessionId")?.asString)
                    200 to JsonObject()
                }
                else -> 404 to detail("Not found")
            }
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun obj(body: String): JsonObject = JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject

    private fun detail(message: String) = JsonObject().apply { addProperty("detail", message) }

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
