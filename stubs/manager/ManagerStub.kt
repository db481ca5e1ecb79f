// Stand-in for the Manager server (it can't be had here): a small HTTP server on loopback that
// answers the endpoints the app's jobs call, doing the work on an in-memory store seeded from
// seed.json. Each area installs its endpoints from its own file (ManagerStub*.kt). Its licence
// endpoint always refuses, so the app stops at the licence-blocked card.
package stubs.manager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ManagerStub(port: Int = 0, seed: String = defaultSeed()) : AutoCloseable {

    val store = ManagerStore(JsonParser.parseString(seed).asJsonObject)

    /** Every request received, in order, for the tests to read. */
    val requests: MutableList<Call> = java.util.Collections.synchronizedList(mutableListOf())

    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val host: String get() = server.address.address.hostAddress

    init {
        installDevice()
        installData()
        installLogin()
        installSale()
        installDocuments()
        installStorno()
        installSettlements()
        installInvoicing()
        installReports()
        installSettings()
        server.createContext("/") { ex -> handle(ex) }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r ->
            Thread(r, "manager-stub").apply { isDaemon = true }
        }
    }

    fun start(): ManagerStub = apply { server.start() }

    override fun close() = server.stop(0)

    /**
     * [path] without the leading slash; a segment `{name}` matches any value, read by [Call.param].
     * Returns the handler it replaces, for a test's handler to hand the call on to.
     */
    fun route(method: String, path: String, handler: (Call) -> Reply): ((Call) -> Reply)? {
        val replaced = routes.firstOrNull { it.method == method && it.segments == path.trim('/').split('/') }
        routes.remove(replaced)
        routes += Route(method, path.trim('/').split('/'), handler)
        return replaced?.handler
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path.trim('/').split('/')
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = parseQuery(ex.requestURI.rawQuery)
            val route = routes.firstOrNull { it.method == ex.requestMethod && it.matches(path) }
            val call = Call(ex.requestMethod, path.joinToString("/"), query, body, ex.requestHeaders.mapValues { it.value.firstOrNull().orEmpty() }, route?.params(path).orEmpty())
            requests += call
            route?.handler?.invoke(call) ?: Reply(404, """{"ok":false,"error":"not found"}""")
        } catch (e: Exception) {
            Reply(500, gson.toJson(mapOf("ok" to false, "error" to (e.message ?: e.toString()))))
        }
        val bytes = reply.bytes ?: reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.map {
            val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
            val v = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            k to v
        }.groupBy({ it.first }, { it.second })
    }

    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Reply) {
        fun matches(path: List<String>) = path.size == segments.size &&
            segments.indices.all { segments[it].startsWith("{") || segments[it] == path[it] }

        fun params(path: List<String>) = segments.indices.filter { segments[it].startsWith("{") }
            .associate { segments[it].trim('{', '}') to path[it] }
    }

    companion object {
        val gson: Gson = GsonBuilder().serializeNulls().create()

        fun defaultSeed(): String =
            ManagerStub::class.java.getResource("/manager/seed.json")!!.readText(Charsets.UTF_8)

        /** Runs the stand-in alone: `ManagerStub [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = ManagerStub(args.firstOrNull()?.toInt() ?: 18701).start()
            println("Manager stand-in on http://${stub.host}:${stub.port}/")
            Thread.currentThread().join()
        }
    }
}

class Call(
    val method: String,
    val path: String,
    val query: Map<String, List<String>>,
    val body: String,
    val headers: Map<String, String>,
    val params: Map<String, String>,
) {
    fun q(name: String): String? = query[name]?.firstOrNull()?.takeIf { it.isNotEmpty() }
    fun qInt(name: String): Int? = q(name)?.toIntOrNull()
    fun param(name: String): String = params.getValue(name)
    fun json(): JsonElement = JsonParser.parseString(body.ifBlank { "null" })
    fun obj(): JsonObject = json().asJsonObject
    fun array(): JsonArray = json().asJsonArray
}

/** [bytes], when given, is the body as it is (an image); else [body] in UTF-8. */
class Reply(val status: Int, val body: String, val contentType: String = "application/json; charset=utf-8", val bytes: ByteArray? = null)

fun ok(value: Any?): Reply = Reply(200, ManagerStub.gson.toJson(value))

fun error(status: Int, message: String): Reply =
    Reply(status, ManagerStub.gson.toJson(mapOf("ok" to false, "error" to message, "message" to message)))

/** Device endpoints. The licence resolve always refuses: no key is made for the gate. */
internal fun ManagerStub.installDevice() {
    route("POST", "api/device/resolve") {
        ok(mapOf("valid" to false, "message" to "Устройството няма валиден лиценз за FastPOS."))
    }
}
