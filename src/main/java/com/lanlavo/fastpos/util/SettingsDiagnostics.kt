/*
 * Serves the settings screen's connection checks and sends every printer job. It returns Bulgarian
 * user-facing texts or result objects instead of throwing. Manager checks build the base URL with
 * managerBase and issue GETs through managerGet on the shared client, adding the device identity
 * headers when a context is given. Printer jobs go through send, which opens a transport with
 * openTransport, writes each payload in order on that one connection, and always closes it.
 * verifyDatecsProtocolMode opens its own transport to read a status byte.
 * isNetworkOrConnectionFailure lets callers tell an unreachable host from other errors.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import com.google.gson.JsonParser
import com.lanlavo.fiscal.ThermalEscPosProfile
import com.lanlavo.fiscal.transport.BluetoothAdapterAccess
import com.lanlavo.fiscal.transport.BluetoothSppTransport
import com.lanlavo.fiscal.transport.FiscalTransport
import com.lanlavo.fiscal.transport.TcpFiscalTransport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Connection checks for the settings screen and the senders of every print job: the Manager's
 * reachability, database name and catalogue size, and the ESC/POS and raw (label) sends to
 * printers over LAN (TCP) or Bluetooth SPP, through the fiscal transports.
 */
object SettingsDiagnostics {

    data class PrinterSetupResult(val ok: Boolean, val message: String)

    /** Raw TCP port of network printers when the address names none. */
    private const val DEFAULT_PRINTER_PORT = 9100

    /**
     * Shared by all Manager calls. The short connect timeout keeps an unreachable Manager from
     * stalling the checks.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ── Мениджър ────────────────────────

    /**
     * "Връзката е ОК" when the Manager's API answers, "Сървърът отговаря" when the server answers
     * with an error (e.g. an unregistered device); anything else is a failure text.
     */
    fun pingManagerApi(ip: String, port: String, context: Context): String {
        val base = managerBase(ip, port) ?: return "Въведете IP адреса на Мениджъра."
        return try {
            // The currency endpoint serves only as a probe. Any HTTP status proves the server is
            // up, so only a thrown exception counts as no connection.
            managerGet(context, base + "api/proxy/currency/base").use { r ->
                if (r.isSuccessful) {
                    "Връзката е ОК: $base"
                } else {
                    "Сървърът отговаря ($base), но API-то върна HTTP ${r.code}."
                }
            }
        } catch (e: Exception) {
            "Няма връзка с Мениджъра на $base: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    fun fetchManagerDatabaseName(ip: String, port: String): String? {
        val base = managerBase(ip, port) ?: return null
        return runCatching {
            // Without a context, no identity headers are sent. The return inside use leaves the
            // whole function with null on a non-2xx status. A parse error, a non-object body, or a
            // missing, JSON-null or blank database_name also gives null.
            managerGet(null, base + "api/mobile-app/database").use { r ->
                if (!r.isSuccessful) return null
                val obj = JsonParser.parseString(r.body?.string().orEmpty()).asJsonObject
                obj.get("database_name")?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    /**
     * [base] with the database name and the catalogue advice for this device's RAM; the second
     * value is the database name to store, when the Manager gave one.
     */
    fun appendCatalogDeviceAdvice(context: Context, base: String, ip: String, port: String): Pair<String, String?> {
        val url = managerBase(ip, port)
        // The catalogue is counted the way the app loads it, one page of ITEMS_PAGE_SIZE, so a
        // full page means the catalogue may be cut off.
        val goodsCount = url?.let {
            runCatching {
                // goodsCount is the size of the returned JSON array. It is null when there is no
                // address, the status is not 2xx or the body is not an array, and null is passed
                // on to buildAdviceBlock as it is.
                managerGet(context, it + "api/proxy/items?page_size=${CatalogFetchLimits.ITEMS_PAGE_SIZE}").use { r ->
                    if (r.isSuccessful) JsonParser.parseString(r.body?.string().orEmpty()).asJsonArray.size() else null
                }
            }.getOrNull()
        }
        val dbName = fetchManagerDatabaseName(ip, port)
        // Null parts and a blank advice block are dropped; the rest are separated by blank lines.
        val message = listOfNotNull(
            base,
            dbName?.let { "База данни: $it" },
            CatalogDeviceAdvice.buildAdviceBlock(context, goodsCount).takeIf { it.isNotBlank() },
        ).joinToString("\n\n")
        return message to dbName
    }

    /** An I/O failure to reach a host (refused, timed out, unknown host, dropped), anywhere in the cause chain. */
    fun isNetworkOrConnectionFailure(e: Throwable): Boolean {
        var t: Throwable? = e
        while (t != null) {
            // SocketTimeoutException is an InterruptedIOException, so connect and read timeouts
            // count here.
            if (t is SocketException || t is UnknownHostException || t is InterruptedIOException) return true
            if (t is IOException && isLikelyManagerConnectivityMessage(t.message)) return true
            // A throwable that names itself as its cause ends the walk instead of looping forever.
            t = t.cause?.takeIf { it !== t }
        }
        return false
    }

    fun isLikelyManagerConnectivityMessage(message: String?): Boolean {
        // A lowercased substring match against CONNECTIVITY_HINTS: "Connection timed out" matches
        // "timed out"; null or blank text never matches.
        val m = message?.lowercase().orEmpty()
        if (m.isBlank()) return false
        return CONNECTIVITY_HINTS.any { m.contains(it) }
    }

    private val CONNECTIVITY_HINTS = listOf(
        "няма връзка",
        "failed to connect",
        "connection refused",
        "econnrefused",
        "ehostunreach",
        "enetunreach",
        "timeout",
        "timed out",
        "unable to resolve host",
        "no route to host",
        "network is unreachable",
        "connection reset",
        "connection abort",
        "unexpected end of stream",
    )

    private fun managerBase(ip: String, port: String): String? {
        val host = ip.trim().removePrefix("http://").trimEnd('/')
        if (host.isEmpty()) return null
        val p = port.trim().ifEmpty { "18701" }
        return "http://$host:$p/"
    }

    /** A GET with the device's identity headers, as the Manager client sends them. */
    private fun managerGet(context: Context?, url: String): Response {
        val builder = Request.Builder().url(url).get()
        context?.let {
            // The identity values come from the legacy app settings through AppUserPreferences,
            // under the same keys the updater reads.
            val prefs = AppUserPreferences.legacyAppSettings(it)
            prefs.getString("manager_device_id", "")?.trim()?.takeIf { id -> id.isNotEmpty() }
                ?.let { id -> builder.header("X-Device-Id", id) }
            prefs.getString("device_token", "")?.takeIf { t -> t.isNotEmpty() }
                ?.let { t -> builder.header("X-Device-Token", t) }
        }
        // The caller owns the Response and must close it; every caller here wraps it in use.
        return http.newCall(builder.build()).execute()
    }

    // ── Принтери ────────────────────────

    /**
     * Sends a built ESC/POS document; null when the printer took it, else the error text. The
     * bytes already carry the [protocol]'s code page, so they go out as they are.
     */
    fun sendThermalEscPos(app: Context, connectionType: String, address: String, data: ByteArray, protocol: String): String? =
        send(app, connectionType, address, listOf(data), FiscalTransport.DEFAULT_WRITE_TIMEOUT_MS)

    /** Original and copy (invoice, credit note) in one connection, one after the other. */
    fun sendThermalEscPosDual(
        app: Context,
        connectionType: String,
        address: String,
        dataOriginal: ByteArray,
        dataCopy: ByteArray,
        protocol: String,
    ): String? = send(app, connectionType, address, listOf(dataOriginal, dataCopy), FiscalTransport.DEFAULT_WRITE_TIMEOUT_MS)

    /** Label printers (TSPL / EPL): the text to show, success or error. */
    fun sendRawPrinterData(context: Context, transportType: String, address: String, data: ByteArray, timeoutMs: Int): String {
        val err = send(context, transportType, address, listOf(data), timeoutMs)
        // Errors are prefixed for display; success reports how many bytes were sent.
        return err?.let { "Грешка при печат: $it" } ?: "Свързано. Изпратени ${data.size} байта към принтера."
    }

    fun testLanPrinter(address: String, name: String): String {
        // TCP needs no context. The test page is always encoded in the Datecs CP1251 page.
        val err = send(null, DevicePreferences.THERMAL_TYPE_LAN, address, listOf(testPage(name, ThermalEscPosProfile.CP_1251_DATECS)), FiscalTransport.DEFAULT_WRITE_TIMEOUT_MS)
        return err?.let { "Няма връзка с $name: $it" } ?: "Свързано с $name ($address). Изпратен е тестов печат."
    }

    fun testBluetoothPrinter(context: Context, address: String, protocol: String, codePage: String, name: String): String {
        val err = send(context, DevicePreferences.THERMAL_TYPE_BT, address, listOf(testPage(name, codePage)), FiscalTransport.DEFAULT_WRITE_TIMEOUT_MS)
        return err?.let { "Няма връзка с $name: $it" } ?: "Свързано с $name ($address). Изпратен е тестов печат."
    }

    /**
     * Datecs printers answer the real-time status request DLE EOT 1 with one status byte; a
     * printer that stays silent is left on RAW ESC/POS.
     */
    fun verifyDatecsProtocolMode(context: Context, type: String, address: String): PrinterSetupResult {
        val transport = try {
            openTransport(context, type, address)
        } catch (e: Exception) {
            return PrinterSetupResult(false, "Няма връзка с принтера: ${errorText(e)}")
        }
        return try {
            // Pending bytes are cleared first, so an earlier leftover is not taken for the status
            // answer.
            transport.clearReceive()
            val query = byteArrayOf(0x10, 0x04, 0x01)
            transport.write(query, query.size)
            // Any byte that arrives counts as Datecs mode; its value is only shown, as two hex
            // digits. Silence ends in the TimeoutException branch.
            val status = transport.readByte(3_000)
            PrinterSetupResult(true, "Принтерът отговаря в Datecs режим (статус 0x%02X).".format(status))
        } catch (e: TimeoutException) {
            PrinterSetupResult(false, "Принтерът не отговори на Datecs статус заявка. Използвайте RAW ESC/POS.")
        } catch (e: Exception) {
            PrinterSetupResult(false, "Грешка при Datecs проверка: ${errorText(e)}")
        } finally {
            // The transport is closed on every path, failure results included.
            transport.close()
        }
    }

    fun printCodePageCalibration(context: Context, type: String, address: String): PrinterSetupResult {
        // The calibration payload comes from ThermalEscPosProfile and is sent like any other job.
        val err = send(context, type, address, listOf(ThermalEscPosProfile.buildCodePageCalibrationPayload()), FiscalTransport.DEFAULT_WRITE_TIMEOUT_MS)
        return if (err == null) {
            PrinterSetupResult(true, "Тестът за кирилица е отпечатан. Изберете буквата с четлив текст.")
        } else {
            PrinterSetupResult(false, err)
        }
    }

    /**
     * ESC @ resets the printer. ESC t selects the table number that escTCodePage gives for
     * codePage, the text is encoded in that page, and ESC d 3 feeds three lines. coerceIn keeps
     * the number within one unsigned byte before toByte.
     */
    private fun testPage(name: String, codePage: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        out.write(byteArrayOf(0x1B, 0x74, ThermalEscPosProfile.escTCodePage(codePage).coerceIn(0, 255).toByte()))
        out.write(ThermalEscPosProfile.encode("FastPOS тест: $name\r\nАБВГДЕЖЗИЙ абвгдежзий\r\n", codePage))
        out.write(byteArrayOf(0x1B, 0x64, 0x03))
        return out.toByteArray()
    }

    /** null = every payload written; otherwise the reason, never a throw. */
    private fun send(context: Context?, type: String, address: String, payloads: List<ByteArray>, timeoutMs: Int): String? {
        val transport = try {
            openTransport(context, type, address)
        } catch (e: Exception) {
            return "Няма връзка с принтера ($address): ${errorText(e)}"
        }
        return try {
            // Each payload gets the full timeoutMs on its own, so a two-part send can take up to
            // twice the timeout.
            for (p in payloads) transport.write(p, p.size, timeoutMs)
            // A Bluetooth socket closed right after the write can drop what the radio still holds.
            if (transport is BluetoothSppTransport) Thread.sleep(BT_DRAIN_MS)
            null
        } catch (e: Exception) {
            "Грешка при изпращане към принтера ($address): ${errorText(e)}"
        } finally {
            // Closing in finally releases the connection even when a write throws.
            transport.close()
        }
    }

    private const val BT_DRAIN_MS = 400L

    /** LAN: `host[:port]` (9100 by default); Bluetooth: the MAC address. */
    private fun openTransport(context: Context?, type: String, address: String): FiscalTransport {
        val a = address.trim()
        require(a.isNotEmpty()) { "Липсва адрес на принтера." }
        // The thermal Bluetooth type matches ignoring case, the label types only exactly. Every
        // other type, unknown ones included, is treated as LAN.
        val bluetooth = type.equals(DevicePreferences.THERMAL_TYPE_BT, ignoreCase = true) ||
            type == LabelPrinting.TYPE_LABEL_BT || type == LabelPrinting.TYPE_LABEL_BT_EPL
        val transport = if (bluetooth) {
            // Set only while still unset, so the first context given wins; a null context leaves
            // it as it is.
            if (BluetoothAdapterAccess.applicationContext == null && context != null) {
                BluetoothAdapterAccess.applicationContext = context.applicationContext
            }
            BluetoothSppTransport(a)
        } else {
            // Splits at the last colon: "host:9101" gives host and 9101, while "host" or
            // "host:abc" gets port 9100.
            val host = a.substringBeforeLast(':', a)
            val port = a.substringAfterLast(':', "").toIntOrNull() ?: DEFAULT_PRINTER_PORT
            TcpFiscalTransport(host, port)
        }
        // connect runs before returning, so a failure throws to the caller, which turns it into a
        // message.
        transport.connect()
        return transport
    }

    /**
     * A null or blank message falls back to the exception's class name.
     */
    private fun errorText(e: Exception): String = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
}
