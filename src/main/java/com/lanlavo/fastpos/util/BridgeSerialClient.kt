/*
 * Drives a serial port through an HTTP bridge service, sending JSON requests over one shared
 * OkHttp client. listComPorts reads the bridge's device list. exchange opens a session, sends one
 * payload, reads the reply and then closes the session, and passiveRead is exchange with an empty
 * payload. Every URL is built from normalizeBase, and postJson turns non-2xx replies into
 * IllegalStateException.
 */
package com.lanlavo.fastpos.util

import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/** Serial I/O via a FastBridge HTTP service. */
object BridgeSerialClient {

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves all calls; its 30-second read timeout bounds how long any single bridge
     * reply may take.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    data class ExchangeResult(
        val responseBytes: ByteArray,
        val elapsedMs: Int
    )

    @Throws(IOException::class, JSONException::class)
    fun listComPorts(bridgeHost: String): List<String> {
        val base = normalizeBase(bridgeHost)
        val request = Request.Builder()
            .url("$base/api/devices")
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A failed status raises IllegalStateException, which is not among the exception types
            // declared in @Throws.
            if (!response.isSuccessful) {
                throw IllegalStateException("FastBridge: HTTP ${response.code}")
            }
            val json = JSONObject(body)
            // A reply without a comPorts array yields an empty list, and blank names are dropped.
            val arr = json.optJSONArray("comPorts") ?: return emptyList()
            val out = ArrayList<String>()
            for (i in 0 until arr.length()) {
                val name = arr.optString(i).trim()
                if (name.isNotEmpty()) out.add(name)
            }
            return out
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun exchange(
        bridgeHost: String,
        comPort: String,
        baudRate: Int,
        payload: ByteArray,
        timeoutMs: Int = 2500,
        interByteTimeoutMs: Int = 120
    ): ExchangeResult {
        val base = normalizeBase(bridgeHost)
        var sessionId: String? = null
        try {
            // Framing is fixed at 8 data bits, no parity and one stop bit; port timeouts are
            // raised to at least 500 ms, so timeoutMs = 200 opens the port with 500 ms timeouts
            // while the send call still uses 200.
            val connectJson = JSONObject()
                .put("portName", comPort)
                .put("baudRate", baudRate)
                .put("dataBits", 8)
                .put("parity", "None")
                .put("stopBits", "One")
                .put("readTimeoutMs", timeoutMs.coerceAtLeast(500))
                .put("writeTimeoutMs", timeoutMs.coerceAtLeast(500))
                .toString()
            val connectResp = postJson("$base/api/serial/connect", connectJson)
            // sessionId is set only after connect succeeds, so a failed connect skips the
            // disconnect in finally.
            sessionId = connectResp.getString("sessionId")
            val sendJson = JSONObject()
                .put("sessionId", sessionId)
                .put("payloadBase64", Base64.getEncoder().encodeToString(payload))
                .put("timeoutMs", timeoutMs.coerceAtLeast(100))
                .put("interByteTimeoutMs", interByteTimeoutMs.coerceAtLeast(50))
                .toString()
            val sendResp = postJson("$base/api/serial/send", sendJson)
            val respB64 = sendResp.getString("responseBase64")
            val bytes = Base64.getDecoder().decode(respB64)
            val elapsed = sendResp.optInt("elapsedMs", 0)
            return ExchangeResult(bytes, elapsed)
        } finally {
            // Disconnect failures are swallowed so they neither replace the returned result nor
            // hide an exception already thrown by connect or send.
            sessionId?.let { id ->
                runCatching {
                    val disconnectJson = JSONObject().put("sessionId", id).toString()
                    postJson("$base/api/serial/disconnect", disconnectJson)
                }
            }
        }
    }

    /** Listen-only exchange: sends an empty payload and returns whatever arrives. */
    @Throws(IOException::class, JSONException::class)
    fun passiveRead(
        bridgeHost: String,
        comPort: String,
        baudRate: Int,
        timeoutMs: Int = 2500
    ): ExchangeResult {
        // Only timeoutMs is passed through; the inter-byte timeout stays at exchange's default of
        // 120 ms.
        return exchange(
            bridgeHost = bridgeHost,
            comPort = comPort,
            baudRate = baudRate,
            payload = byteArrayOf(),
            timeoutMs = timeoutMs
        )
    }

    @Throws(IOException::class, JSONException::class)
    private fun postJson(url: String, json: String): JSONObject {
        val request = Request.Builder()
            .url(url)
            .post(json.toRequestBody(jsonMedia))
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The bridge's detail field is preferred; if the body is not JSON or detail is
                // blank, the message falls back to the status code plus the raw body.
                val message = runCatching { JSONObject(body).optString("detail") }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "FastBridge HTTP ${response.code}: $body"
                throw IllegalStateException(message)
            }
            return JSONObject(body)
        }
    }

    private fun normalizeBase(raw: String): String {
        var base = raw.trim().trimEnd('/')
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "http://$base"
        }
        return base
    }
}
