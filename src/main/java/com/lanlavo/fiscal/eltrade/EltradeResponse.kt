/*
 * Splits a raw reply into flags and decoded fields in the constructor, and requireSuccess then
 * turns those flags into exceptions. Replies made of one repeated control byte are classified
 * first; anything else must be a frame from 0x01 to 0x03 that contains 0x04 and 0x05. Text before
 * 0x04 becomes dataText, and bytes between 0x04 and 0x05 become the status, both decoded as
 * windows-1251.
 */
package com.lanlavo.fiscal.eltrade

import android.util.Log
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * Eltrade response parser.
 */
class EltradeResponse(raw: ByteArray) {

    /**
     * copyOf keeps later changes to the caller's array from reaching this response.
     */
    val raw: ByteArray = raw.copyOf()
    val invalidRequest: Boolean
    val malformedResponse: Boolean
    val acknowledged: Boolean
    val printing: Boolean
    val command: Int
    val dataText: String
    val statusText: String
    /** Статусни байтове от отговора (между EOT и ENQ). */
    val statusBytes: ByteArray

    init {
        var invalid = false
        var malformed = false
        var ack = false
        var busy = false
        var cmd = 0
        var text = ""
        var status = ""
        var statusRaw = ByteArray(0)

        // Checks run in this order, so a reply of only 0x16 bytes sets printing and one of only
        // 0x01 bytes sets acknowledged, without any frame parsing.
        if (raw.isEmpty()) {
            invalid = true
        } else if (raw.all { (it.toInt() and 0xFF) == 0x16 }) {
            // only SYN bytes: device is still printing
            busy = true
        } else if (raw.all { (it.toInt() and 0xFF) == 0x15 }) {
            invalid = true
        } else if (raw.all { (it.toInt() and 0xFF) == 0x01 }) {
            ack = true
        } else {
            // skip leading SYN/NAK bytes only
            val bytes = raw.dropWhile {
                val v = it.toInt() and 0xFF
                v == 0x16 || v == 0x15
            }
            if (bytes.isEmpty()
                || (bytes.first().toInt() and 0xFF) != 0x01
                || (bytes.last().toInt() and 0xFF) != 0x03
                || !bytes.contains(0x04.toByte())
                || !bytes.contains(0x05.toByte())
            ) {
                malformed = true
            } else {
                // After 0x01 and 0x03 are dropped, the next three bytes are length, sequence and
                // command. For example, 01 LL SS 4A 'O' 'K' 04 S1 S2 05 C C C C 03 gives command
                // 0x4A, dataText "OK" and statusBytes S1 S2; the checksum after 0x05 is left
                // unread.
                val body = bytes.drop(1).dropLast(1).toMutableList()
                body.removeAt(0) // length
                body.removeAt(0) // sequence
                cmd = body.removeAt(0).toInt() and 0xFF
                val textBytes = readUntil(body, 0x04.toByte())
                val statusList = readUntil(body, 0x05.toByte())

                text = charset.decode(ByteBuffer.wrap(textBytes.toByteArray())).toString()
                statusRaw = statusList.toByteArray()
                status = charset.decode(ByteBuffer.wrap(statusRaw)).toString()
            }
        }

        invalidRequest = invalid
        malformedResponse = malformed
        acknowledged = ack
        printing = busy
        command = cmd
        dataText = text
        statusText = status
        statusBytes = statusRaw
    }

    /**
     * Consumes bytes from the front of the shared list up to and including the stop byte and
     * returns those before it; if the stop byte is absent, the list is emptied.
     */
    private fun readUntil(queue: MutableList<Byte>, stop: Byte): List<Byte> {
        val result = mutableListOf<Byte>()
        while (queue.isNotEmpty()) {
            val b = queue.removeAt(0)
            if (b == stop) break
            result.add(b)
        }
        return result
    }

    /**
     * Only NAK, malformed, printing and error text throw, checked in that order; a status that
     * EltradeStatusErrors recognises is only logged here.
     */
    fun requireSuccess(hint: String) {
        if (invalidRequest) {
            throw EltradeException(
                buildString {
                    append("$hint: отхвърлена заявка (NAK).")
                    append(dataSuffix())
                    if (hint.contains("сторно", ignoreCase = true) ||
                        hint.contains("стока", ignoreCase = true) ||
                        hint.contains("Плащане", ignoreCase = true)
                    ) {
                        append(" Възможен отказ: сума над остатъка по оригиналния фискален бон или блокирано ФУ.")
                    }
                }
            )
        }
        if (malformedResponse) {
            throw EltradeException("$hint: невалиден отговор от ФУ.${dataSuffix()}")
        }
        if (printing) {
            throw EltradeException("$hint: ФУ все още печата.")
        }
        val text = dataText.trim()
        // Error text is recognised either by a leading "ER" or by the word "грешка" anywhere, both
        // case-insensitive.
        if (text.startsWith("ER", ignoreCase = true) || text.contains("грешка", ignoreCase = true)) {
            throw EltradeException("$hint: $text")
        }
        val status = EltradeStatusErrors.describe(statusBytes)
        if (status != null) Log.w("Eltrade", "$hint status: $status bytes=${statusBytes.toHex()}")
    }

    /**
     * При сторно всяка разпозната грешка в статуса прекъсва операцията.
     */
    fun requireStornoStatusOk(hint: String) {
        // requireSuccess runs first, so its exceptions take precedence, and the status check below
        // applies only to replies that passed it.
        requireSuccess(hint)
        val status = EltradeStatusErrors.describe(statusBytes)
        if (status != null) {
            Log.e("Eltrade", "$hint REJECT status: $status bytes=${statusBytes.toHex()}")
            throw EltradeException("$hint: $status")
        }
    }

    private fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it) }

    private fun dataSuffix(): String {
        val text = dataText.trim()
        val status = EltradeStatusErrors.describe(statusBytes)
        return buildString {
            if (text.isNotEmpty()) append(" ($text)")
            if (status != null) append(" [$status]")
        }
    }

    companion object {
        private val charset = Charset.forName("windows-1251")
    }
}
