/*
 * Sends commands to a Datecs fiscal device over a FiscalTransport and checks each framed reply.
 * Every exchange goes through customCommand. It advances the sequence byte, then writePacket sends
 * the framed packet and waits for acknowledgement. After that, readPacket checks the reply's
 * framing, stores its 8 status bytes and passes them to DatecsStatusChecker. openSession connects,
 * sends command 74, then parses the reply to command 90 into deviceInfo. The device group decides
 * whether the first payload field is checked as an error code and which status bits raise errors.
 */
package com.lanlavo.fiscal.datecs

import com.lanlavo.fiscal.transport.FiscalTransport

/**
 * Datecs бинарен протокол.
 * Потвърждение: 0x01, NACK: 0x15
 */
class DatecsProtocol(private val transport: FiscalTransport, deviceGroup: String = "A") {

    /**
     * The constructor value is stored exactly as given; only setDeviceGroup trims and uppercases
     * it.
     */
    private var deviceGroup: String = deviceGroup
    var deviceInfo: DatecsDeviceInfo? = null
        private set
    var statusBytes: ByteArray? = null
        private set

    /**
     * Incremented before each send and wrapped from 0x7F back to 0x20, so the first packet carries
     * 0x21 and the byte stays within 0x20..0x7F.
     */
    private var packetSeq = 0x20

    fun setDeviceGroup(group: String) {
        deviceGroup = group.trim().uppercase().ifBlank { "A" }
    }

    fun openSession(): DatecsDeviceInfo {
        transport.connect()
        transport.clearReceive()
        getStatus()
        val infoRaw = customCommand(90, "")
        // Blank fields are dropped before indexing, so indices 0, 4 and 5 count only non-blank
        // fields; missing ones become empty strings.
        val parts = infoRaw.split(',', '\r', '\n').filter { it.isNotBlank() }
        val info = DatecsDeviceInfo(
            serialNumber = parts.getOrElse(0) { "" },
            deviceModel = parts.getOrElse(4) { "" },
            fiscalMemoryNumber = parts.getOrElse(5) { "" },
        )
        deviceInfo = info
        return info
    }

    fun closeSession() {
        transport.close()
        deviceInfo = null
        statusBytes = null
    }

    fun getStatus() {
        customCommand(74, "")
    }

    fun customCommand(cmd: Int, arguments: String?): String {
        // Clears stale input so that readPacket starts at this reply's length field.
        transport.clearReceive()
        packetSeq++
        if (packetSeq > 0x7F) {
            packetSeq = 0x20
        }
        writePacket(cmd, arguments.orEmpty())
        val payload = readPacket()
        // The comparison is exact, so a lowercase "c" passed to the constructor skips this payload
        // check.
        if (deviceGroup == "C") {
            DatecsResponseValidator.requireSuccessErrorCode(payload, "cmd $cmd")
        }
        return payload
    }

    private fun writePacket(cmd: Int, data: String) {
        val encoded = Cp1251Encoding.encode(data)
        val dataLen = encoded.size
        // The limit is 218 encoded bytes, which leaves room in the 250-byte buffer for 10 header
        // bytes and 6 trailer bytes.
        if (dataLen > MAX_DATA_SIZE) {
            throw IllegalArgumentException("Пакетът надхвърля максималния размер.")
        }
        // Each attempt rebuilds the same packet with the same sequence byte. Only a 0x15 reply
        // leads to another attempt, and three of them end in the exception below.
        for (attempt in 0 until MAX_RETRIES) {
            val buffer = ByteArray(250)
            buffer[0] = 0x01.toByte()
            // Each nibble is sent as 0x30 plus the nibble. For example, 10 data bytes give 52 =
            // 0x0034, which is sent as 0x30 0x30 0x33 0x34.
            val lenRaw = dataLen + 42
            buffer[1] = ((lenRaw shr 12 and 0x0F) + 0x30).toByte()
            buffer[2] = ((lenRaw shr 8 and 0x0F) + 0x30).toByte()
            buffer[3] = ((lenRaw shr 4 and 0x0F) + 0x30).toByte()
            buffer[4] = ((lenRaw and 0x0F) + 0x30).toByte()
            buffer[5] = packetSeq.toByte()
            // The command uses the same nibble encoding: 74 = 0x004A becomes 0x30 0x30 0x34 0x3A.
            buffer[6] = ((cmd shr 12 and 0x0F) + 0x30).toByte()
            buffer[7] = ((cmd shr 8 and 0x0F) + 0x30).toByte()
            buffer[8] = ((cmd shr 4 and 0x0F) + 0x30).toByte()
            buffer[9] = ((cmd and 0x0F) + 0x30).toByte()
            if (dataLen > 0) {
                System.arraycopy(encoded, 0, buffer, DATA_OFFSET, dataLen)
            }
            val etxPos = DATA_OFFSET + dataLen
            buffer[etxPos] = 0x05
            var sum = 0
            // The sum covers every byte from index 1 through the 0x05 at etxPos, excluding the
            // leading 0x01.
            for (j in 1 until etxPos + 1) {
                sum += buffer[j].toInt() and 0xFF
            }
            buffer[etxPos + 1] = ((sum shr 12 and 0x0F) + 0x30).toByte()
            buffer[etxPos + 2] = ((sum shr 8 and 0x0F) + 0x30).toByte()
            buffer[etxPos + 3] = ((sum shr 4 and 0x0F) + 0x30).toByte()
            buffer[etxPos + 4] = ((sum and 0x0F) + 0x30).toByte()
            buffer[etxPos + 5] = 0x03
            transport.write(buffer, etxPos + 6)
            var ack: Int
            // 0x16 се пропуска, докато устройството обработва пакета
            do {
                ack = transport.readByte()
            } while (ack == 0x16)
            if (ack == 0x01) {
                return
            }
            // Any byte other than 0x01, 0x15 or 0x16 aborts at once without a retry.
            if (ack != 0x15) {
                throw DatecsFiscalException(
                    "Невалиден отговор от ФП (очакван 0x01, получен 0x${ack.toString(16)})."
                )
            }
        }
        throw DatecsFiscalException("Невалиден checksum на пакета (NACK).")
    }

    private fun readPacket(): String {
        val len1 = transport.readByte()
        val len2 = transport.readByte()
        val len3 = transport.readByte()
        val len4 = transport.readByte()
        val dataLen = ((len1 - 0x30) shl 12) or ((len2 - 0x30) shl 8) or
            ((len3 - 0x30) shl 4) or (len4 - 0x30)
        // For example, a length field that decodes to 61 leaves 10 payload bytes. A negative
        // result is rejected only after the whole frame has been read.
        val payloadLen = dataLen - 51
        // Raw byte values are summed from the length field through the 0x05 terminator, and the
        // total must equal the trailer value exactly.
        var checksum = len1 + len2 + len3 + len4
        checksum += transport.readByte()
        // These four bytes count only toward the checksum and are not otherwise checked.
        val seq1 = transport.readByte()
        val seq2 = transport.readByte()
        val seq3 = transport.readByte()
        val seq4 = transport.readByte()
        checksum += seq1 + seq2 + seq3 + seq4
        val payloadBytes = transport.read(payloadLen)
        for (b in payloadBytes) {
            checksum += b.toInt() and 0xFF
        }
        val syncStx = transport.readByte()
        if (syncStx != 0x04) {
            throw DatecsFiscalException("Невалиден отговор от ФП (очакван 0x04).")
        }
        checksum += syncStx
        val status = transport.read(8)
        // Stored before the terminator and CRC checks, so it holds this reply's status even when a
        // later check throws.
        statusBytes = status
        for (b in status) {
            checksum += b.toInt() and 0xFF
        }
        val terminator = transport.readByte()
        if (terminator != 0x05) {
            throw DatecsFiscalException("Невалиден отговор от ФП (очакван 0x05).")
        }
        checksum += terminator
        val crc1 = transport.readByte()
        val crc2 = transport.readByte()
        val crc3 = transport.readByte()
        val crc4 = transport.readByte()
        val crcRaw = ((crc1 - 0x30) shl 12) + ((crc2 - 0x30) shl 8) +
            ((crc3 - 0x30) shl 4) + (crc4 - 0x30)
        if (checksum - crcRaw != 0) {
            throw DatecsFiscalException("Невалиден CRC в отговора от ФП.")
        }
        val packetTerminator = transport.readByte()
        if (packetTerminator != 0x03) {
            throw DatecsFiscalException("Невалиден край на пакета от ФП.")
        }
        if (payloadLen < 0) {
            throw DatecsFiscalException("Невалидна дължина на отговора от ФП.")
        }
        // Status bits are evaluated only after the framing and CRC have passed.
        DatecsStatusChecker.check(status, deviceGroup)
        return Cp1251Encoding.decode(payloadBytes)
    }

    companion object {
        private const val MAX_DATA_SIZE = 250 - 32
        private const val MAX_RETRIES = 3
        private const val DATA_OFFSET = 10
    }
}
