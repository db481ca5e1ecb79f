/*
 * Carries the fiscal protocol's bytes to a serial port through an HTTP bridge. connect opens a
 * bridge session and keeps its id. Every write posts the bytes, and the bridge answers with
 * whatever the device sent back within the timeout; exchange appends those bytes to the received
 * queue. Reads only drain that queue, and when it is empty they post an empty payload to poll for
 * more until their deadline. close ends the session and empties the queue, and all instances share
 * one HTTP client.
 */
package com.lanlavo.fiscal.transport

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * A session on a COM port of the FastBridge HTTP service: connect opens the port, each write
 * sends bytes and keeps what the device answered, reads take from those bytes and poll the bridge
 * with an empty payload when none are left.
 */
class BridgeFiscalTransport(
    private val bridgeHost: String,
    private val comPort: String,
    private val baudRate: Int,
) : FiscalTransport {

    /** Set on a retry after a stuck device: the port is closed and opened again on connect. */
    var forceReopenOnConnect: Boolean = false

    /**
     * Null means no open session: exchange then throws and close does nothing.
     */
    private var sessionId: String? = null
    /**
     * Bytes the device has answered but nobody has read yet, oldest first.
     */
    private val received = ArrayDeque<Byte>()

    override fun connect() {
        // Closing first means a second connect drops the old session and any unread bytes.
        close()
        sessionId = openSession()
        // connect never resets the flag, so while it stays true every connect opens the port
        // twice.
        if (forceReopenOnConnect) {
            // A fresh open of the serial port resets a line the previous session left hanging.
            close()
            Thread.sleep(REOPEN_PAUSE_MS)
            sessionId = openSession()
        }
    }

    private fun openSession(): String {
        val json = JSONObject()
            .put("portName", comPort)
            .put("baudRate", baudRate)
            .put("dataBits", 8)
            .put("parity", "None")
            .put("stopBits", "One")
            .put("readTimeoutMs", PORT_TIMEOUT_MS)
            .put("writeTimeoutMs", PORT_TIMEOUT_MS)
        return postJson("/api/serial/connect", json).getString("sessionId")
    }

    override fun close() {
        val id = sessionId ?: return
        sessionId = null
        received.clear()
        // A failed disconnect must not hide the result of the exchange that closes the session.
        runCatching { postJson("/api/serial/disconnect", JSONObject().put("sessionId", id)) }
    }

    override fun clearReceive() {
        received.clear()
    }

    /**
     * Polls with whatever time is left: with timeoutMs 5,000 and a first poll that returns nothing
     * after 2,000 ms, the next poll asks for 3,000. The mask turns the signed byte -1 into 255, so
     * results run from 0 to 255.
     */
    override fun readByte(timeoutMs: Int): Int {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (received.isEmpty()) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) throw TimeoutException("Bridge read timeout")
            exchange(ByteArray(0), left.toInt())
        }
        return received.removeFirst().toInt() and 0xFF
    }

    override fun read(maxLength: Int, timeoutMs: Int): ByteArray {
        val out = ByteArrayOutputStream(maxLength)
        // Every byte gets the full timeoutMs of its own, so reading 10 bytes may wait up to ten
        // timeouts; a timeout on any byte throws.
        repeat(maxLength) { out.write(readByte(timeoutMs)) }
        return out.toByteArray()
    }

    override fun write(data: ByteArray, length: Int, timeoutMs: Int) {
        // copyOf keeps the first length bytes and pads with zeros when length is larger than data;
        // the reply lands in received for the reads that follow.
        exchange(data.copyOf(length), timeoutMs)
    }

    // The bridge answers a send with the bytes the device returned within the timeout.
    private fun exchange(payload: ByteArray, timeoutMs: Int) {
        val id = sessionId ?: throw IOException("Bridge връзката не е отворена.")
        val json = JSONObject()
            .put("sessionId", id)
            .put("payloadBase64", Base64.getEncoder().encodeToString(payload))
            .put("timeoutMs", timeoutMs.coerceAtLeast(100))
            .put("interByteTimeoutMs", INTER_BYTE_TIMEOUT_MS)
        val response = postJson("/api/serial/send", json)
        // optString gives an empty string when the key is absent, which decodes to no bytes.
        Base64.getDecoder().decode(response.optString("responseBase64")).forEach { received.addLast(it) }
    }

    private fun postJson(path: String, json: JSONObject): JSONObject {
        var base = bridgeHost.trim().trimEnd('/')
        if (!base.startsWith("http://") && !base.startsWith("https://")) base = "http://$base"
        val request = Request.Builder()
            .url(base + path)
            .post(json.toString().toRequestBody(jsonMedia))
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // An error body whose JSON has a non-blank detail supplies the message; a body
                // that is not JSON, or has no detail, gives the status code and the raw body
                // instead.
                val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull()
                throw IOException(detail?.takeIf { it.isNotBlank() } ?: "FastBridge HTTP ${response.code}: $body")
            }
            return JSONObject(body)
        }
    }

    companion object {
        private const val PORT_TIMEOUT_MS = 2_500
        private const val INTER_BYTE_TIMEOUT_MS = 120
        private const val REOPEN_PAUSE_MS = 300L
        private val jsonMedia = "application/json; charset=utf-8".toMediaType()
        private val http = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
