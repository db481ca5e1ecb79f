/*
 * probe sends each entry of protocols in order through BridgeSerialClient.exchange. It returns the
 * first whose answer parses to a weight within tolerance of the expected weight. Transport errors
 * keep only the latest message, and answers with no readable number are skipped silently. Weights
 * that miss are collected. The failure text prefers the mismatched weights, then the last error,
 * then a plain no-answer text. A successful Result names the protocol id and label; a failed one
 * leaves both empty.
 */
package com.lanlavo.fastpos.util

import java.util.Locale
import kotlin.math.abs

/**
 * Finds which protocol a scale on a FastBridge COM port speaks: each known request is sent in turn
 * (the first one only listens, for scales that print their weight on their own) and the answer is
 * read as a weight, which must match the weight the user put on the scale.
 */
object ScaleProtocolProbe {

    data class Result(
        val success: Boolean,
        val message: String,
        val protocolId: String,
        val protocolLabel: String,
    )

    /**
     * request holds the raw bytes written to the port before the answer is read.
     */
    private class Protocol(val id: String, val label: String, val request: ByteArray)

    private val protocols = listOf(
        Protocol("CONTINUOUS", "Непрекъснат изход", byteArrayOf()),
        Protocol("SICS", "Mettler Toledo SICS", "SI\r\n".toByteArray(Charsets.US_ASCII)),
        Protocol("TOLEDO", "Toledo 8217", "W\r".toByteArray(Charsets.US_ASCII)),
        // ENQ, then DC1 asks for the weight frame.
        Protocol("CAS", "CAS (ENQ/DC1)", byteArrayOf(0x05, 0x11)),
    )

    /**
     * An optional sign and spaces, then digits with a dot or comma decimal part. A whole number
     * without a decimal part does not match.
     */
    private val weightRegex = Regex("[-+]?\\s*\\d+[.,]\\d+")

    fun probe(bridgeHost: String, comPort: String, baudRate: Int, expectedWeight: Double): Result {
        if (bridgeHost.isBlank() || comPort.isBlank()) {
            return Result(false, "Изберете FastBridge адрес и COM порт.", "", "")
        }
        val seen = mutableListOf<String>()
        var lastError: String? = null
        for (p in protocols) {
            val answer = try {
                // Each protocol gets its own exchange with a 1500 ms timeout.
                BridgeSerialClient.exchange(bridgeHost, comPort, baudRate, p.request, timeoutMs = 1500)
                    .responseBytes
            } catch (e: Exception) {
                lastError = e.message ?: e.javaClass.simpleName
                continue
            }
            val weight = parseWeight(answer) ?: continue
            // An expected weight of zero or less accepts the first weight read. Example: expected
            // 2.0 gives tolerance 0.02, so 1.985 matches and 1.97 does not. Expected 0.2 gives
            // 0.005, since 1 % would only be 0.002.
            if (expectedWeight <= 0.0 || abs(weight - expectedWeight) <= tolerance(expectedWeight)) {
                return Result(
                    true,
                    "Везната отговаря по протокол ${p.label}: ${fmt(weight)} kg.",
                    p.id,
                    p.label,
                )
            }
            seen += "${p.label}: ${fmt(weight)} kg"
        }
        val message = when {
            seen.isNotEmpty() ->
                "Прочетеното тегло не съвпада с ${fmt(expectedWeight)} kg (${seen.joinToString("; ")})."
            lastError != null -> "Няма отговор от везната: $lastError"
            else -> "Везната не отговори на нито един от известните протоколи."
        }
        return Result(false, message, "", "")
    }

    /** The first decimal number in the frame, in kg; frames that name grams are divided by 1000. */
    private fun parseWeight(frame: ByteArray): Double? {
        val text = String(frame, Charsets.US_ASCII)
        val match = weightRegex.find(text) ?: return null
        // Example: the frame "ST, + 250,5 g" matches "+ 250,5", which becomes "+250.5". The unit g
        // then gives 0.2505; with "kg" or nothing after the number the value stays as read.
        val value = match.value.replace(" ", "").replace(',', '.').toDoubleOrNull() ?: return null
        // The unit is whatever text follows the number, lowercased. Anything not starting with g
        // is taken as kilograms.
        val unit = text.substring(match.range.last + 1).trimStart().lowercase(Locale.ROOT)
        return if (unit.startsWith("g") && !unit.startsWith("kg")) value / 1000.0 else value
    }

    // 5 g or 1 %, whichever is larger, so a small rounding of the display still matches.
    private fun tolerance(expected: Double): Double = maxOf(0.005, expected * 0.01)

    /**
     * Three decimals with a dot, so messages show gram resolution.
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.3f", v)
}
