package com.lanlavo.fastpos.util

import android.content.Context
import java.net.URI

/**
 * نستخرج IP ورقم المنفذ من إعدادات المستخدم.
 * يدعم إدخال:
 * - 192.168.0.77
 * - 192.168.0.77:18701
 * - http://192.168.0.77:18701
 * - https://example.com:8443/path
 */
object ManagerEndpoint {

    data class Parsed(
        val host: String,
        val port: Int
    ) {
        /**
         * Always uses http with a trailing slash, even when the input had https or a path, because
         * only the host and port survive parsing.
         */
        val baseUrl: String
            get() = "http://$host:$port/"

        val hostPortLabel: String
            get() = "$host:$port"
    }

    fun fromPrefs(context: Context): Parsed {
        val sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val rawIp = sp.getString("manager_ip", null)
        val rawPort = sp.getString("manager_port", "18701")
        return parse(rawIp, rawPort)
    }

    fun parse(managerIpRaw: String?, managerPortRaw: String?): Parsed {
        // A blank or non-numeric stored port falls back to 18701.
        val defaultPort = managerPortRaw?.trim()?.toIntOrNull() ?: 18701
        val raw = managerIpRaw?.trim().orEmpty()
        if (raw.isEmpty()) {
            return Parsed("192.168.0.77", defaultPort)
        }

        val normalized = if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) {
            raw
        } else {
            "http://$raw"
        }

        val uri = runCatching { URI(normalized) }.getOrNull()
        // URI yields no host when its constructor threw, so the host is then cut by hand, e.g.
        // "a:1/x" gives "a".
        val host = uri?.host?.trim().orEmpty().ifEmpty {
            // fallback يدوي
            raw.substringAfter("://").substringBefore('/').substringBefore(':').trim()
        }
        
        // Prefer explicit port in URI, otherwise support "host:port" in raw.
        val uriPort = uri?.port ?: -1
        // A port found by URI wins. Otherwise a bare "name:9000" still yields 9000, and an
        // unreadable port falls back to defaultPort.
        val parsedPort = when {
            uriPort > 0 -> uriPort
            raw.contains(':') && !raw.contains("://") -> raw.substringAfterLast(':').trim().toIntOrNull() ?: defaultPort
            else -> defaultPort
        }

        val finalHost = host.ifEmpty { "192.168.0.77" }
        return Parsed(finalHost, parsedPort)
    }
}
