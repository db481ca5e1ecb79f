/*
 * Sends one request frame over the transport and collects the reply byte by byte until there is a
 * complete frame, a rejection or a timeout. Stale input is cleared before each write so the bytes
 * read afterwards belong to this request. Every reply that ends the wait goes through
 * EltradeResponse.requireSuccess, except a reply made only of 0x01 bytes, which is returned as is.
 */
package com.lanlavo.fiscal.eltrade

import com.lanlavo.fiscal.transport.FiscalTransport

/**
 * Eltrade Link packet exchange with the fiscal device.
 */
class EltradeProtocol(private val transport: FiscalTransport) {

    fun send(request: EltradeRequest, hint: String = ""): EltradeResponse {
        transport.clearReceive()
        val wire = request.build()
        transport.write(wire, wire.size, WRITE_TIMEOUT_MS)
        return readResponse(hint)
    }

    private fun readResponse(hint: String): EltradeResponse {
        val data = mutableListOf<Byte>()
        // The two-minute window restarts after every received byte, so it limits silence rather
        // than total reply time; a device that keeps sending bytes keeps the loop alive.
        var deadline = System.currentTimeMillis() + READ_TIMEOUT_MS

        while (System.currentTimeMillis() < deadline) {
            // Any exception from readByte counts as an empty poll: unless only 0x01 bytes have
            // arrived, the loop sleeps and polls again until the deadline.
            val value = try {
                transport.readByte(POLL_TIMEOUT_MS)
            } catch (e: Exception) {
                if (data.isNotEmpty() && data.all { (it.toInt() and 0xFF) == 0x01 }) {
                    return EltradeResponse(data.toByteArray())
                }
                Thread.sleep(SYN_WAIT_MS)
                continue
            }

            deadline = System.currentTimeMillis() + READ_TIMEOUT_MS

            // SYN (0x16): device is busy, keep waiting
            if (data.isEmpty() && value == 0x16) {
                Thread.sleep(SYN_WAIT_MS)
                continue
            }

            // NAK (0x15) as first byte: request rejected
            if (data.isEmpty() && value == 0x15) {
                val response = EltradeResponse(byteArrayOf(0x15))
                response.requireSuccess(hint)
                return response
            }

            data.add(value.toByte())

            if (data.all { (it.toInt() and 0xFF) == 0x16 }) {
                data.clear()
                Thread.sleep(SYN_WAIT_MS)
                continue
            }

            if (data.all { (it.toInt() and 0xFF) == 0x15 }) {
                val response = EltradeResponse(data.toByteArray())
                response.requireSuccess(hint)
                return response
            }

            // ETX (0x03) closes a frame
            val last = data.last().toInt() and 0xFF
            // The frame counts as complete at the first byte equal to 0x03; until then bytes keep
            // accumulating.
            if (last != 0x03) continue

            val response = EltradeResponse(data.toByteArray())
            if (response.printing) {
                data.clear()
                Thread.sleep(SYN_WAIT_MS)
                continue
            }

            response.requireSuccess(hint)
            return response
        }

        if (data.isNotEmpty() && data.all { (it.toInt() and 0xFF) == 0x01 }) {
            return EltradeResponse(data.toByteArray())
        }

        // Reached only after the deadline passes with no complete frame; when a hint is given, it
        // prefixes the message.
        throw EltradeException(
            if (hint.isBlank()) "Timeout при четене от Eltrade ФУ."
            else "$hint: timeout при четене от ФУ."
        )
    }

    companion object {
        private const val READ_TIMEOUT_MS = 120_000
        private const val POLL_TIMEOUT_MS = 500
        private const val SYN_WAIT_MS = 60L
        private const val WRITE_TIMEOUT_MS = 5000
    }
}
