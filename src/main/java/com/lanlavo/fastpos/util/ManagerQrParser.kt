/*
 * Reads scanned QR text either as a JSON object with managerIp and managerPort fields or as a
 * pipe-separated FASTORDER|ip|port line. It returns null when no non-blank IP is found. The port
 * stays a string and defaults to 18701.
 */
package com.lanlavo.fastpos.util

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

object ManagerQrParser {

    private val gson = Gson()

    fun parse(raw: String): Result? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        if (trimmed.startsWith("{")) {
            return runCatching {
                // Malformed JSON throws inside runCatching and becomes null, and the returns
                // inside the block leave parse itself.
                val model = gson.fromJson(trimmed, ManagerQrPayload::class.java) ?: return null
                val ip = model.managerIp?.trim().orEmpty()
                if (ip.isEmpty()) return null
                val port = model.managerPort?.trim().orEmpty().ifEmpty { "18701" }
                Result(managerIp = ip, managerPort = port)
            }.getOrNull()
        }

        if (trimmed.startsWith("FASTORDER|", ignoreCase = true)) {
            val parts = trimmed.split("|")
            if (parts.size >= 3) {
                val ip = parts[1].trim()
                val port = parts[2].trim().ifEmpty { "18701" }
                if (ip.isNotEmpty()) {
                    return Result(managerIp = ip, managerPort = port)
                }
            }
        }

        return null
    }

    data class Result(
        val managerIp: String,
        val managerPort: String
    )

    private data class ManagerQrPayload(
        @SerializedName("managerIp") val managerIp: String?,
        @SerializedName("managerPort") val managerPort: String?
    )
}
