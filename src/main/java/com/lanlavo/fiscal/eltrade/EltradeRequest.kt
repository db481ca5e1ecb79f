/*
 * Builds Eltrade Link request frames from a command code and a data payload. The sequence number
 * lives in the companion object, so all requests share it; each build advances it unless nextSeq
 * is false, and resetSequence puts it back to its start value.
 */
package com.lanlavo.fiscal.eltrade

import java.nio.charset.Charset

/**
 * Eltrade Link request framing.
 */
class EltradeRequest private constructor(
    val command: Int,
    private val data: ByteArray
) {
    fun build(nextSeq: Boolean = true): ByteArray {
        if (nextSeq) {
            // The sequence runs from 0x21 to 0x7F and then wraps to 0x20; the first build after a
            // reset sends 0x21.
            seq = if (seq >= 0x7F) 0x20 else seq + 1
        }
        // Length is the data size plus 36, kept in one byte: 4 data bytes give 40 (0x28), and
        // sizes past 219 wrap.
        val nl = (data.size + 36).toByte()
        val wire = mutableListOf<Byte>()
        // SOH, length, sequence, command, data, ENQ, checksum, ETX
        wire.add(0x01)
        wire.add(nl)
        wire.add(seq.toByte())
        wire.add(command.toByte())
        wire.addAll(data.toList())
        wire.add(0x05)
        val sum = (nl.toInt() and 0xFF) +
            (seq and 0xFF) +
            (command and 0xFF) +
            data.sumOf { it.toInt() and 0xFF } +
            0x05
        wire.addAll(bcc(sum))
        wire.add(0x03)
        return wire.toByteArray()
    }

    companion object {
        private var seq = 0x20

        fun resetSequence() {
            seq = 0x20
        }
        private val charset = Charset.forName("windows-1251")

        fun of(command: Int, data: String = ""): EltradeRequest {
            val bytes = if (data.isEmpty()) ByteArray(0) else data.toByteArray(charset)
            return EltradeRequest(command, bytes)
        }

        fun ofBytes(command: Int, buildData: MutableList<Byte>.() -> Unit): EltradeRequest {
            val list = mutableListOf<Byte>()
            list.buildData()
            return EltradeRequest(command, list.toByteArray())
        }

        private fun bcc(sum: Int): List<Byte> {
            // Each nibble of the 16-bit sum becomes 0x30 plus its value, high nibble first: a sum
            // of 0x01A3 is sent as 0x30 0x31 0x3A 0x33.
            val masked = sum and 0xFFFF
            return listOf(
                ((masked shr 12 and 0x0F) + 0x30).toByte(),
                ((masked shr 8 and 0x0F) + 0x30).toByte(),
                ((masked shr 4 and 0x0F) + 0x30).toByte(),
                ((sum and 0x0F) + 0x30).toByte()
            )
        }
    }
}
