/*
 * The protocol classes drive every link through these calls: connect opens it, write sends a
 * frame, readByte or read take the reply and close ends it. All timeouts are in milliseconds.
 */
package com.lanlavo.fiscal.transport

/**
 * A byte link to a fiscal device (TCP, Bluetooth SPP or the serial bridge). Reads throw
 * java.util.concurrent.TimeoutException when nothing arrives in time; the protocol classes that
 * leave the timeouts out get the defaults below.
 */
interface FiscalTransport {
    fun connect()
    fun close()

    /** Drops bytes already received, so the next read starts at a fresh reply. */
    fun clearReceive()
    fun readByte(timeoutMs: Int = DEFAULT_READ_TIMEOUT_MS): Int
    fun read(maxLength: Int, timeoutMs: Int = DEFAULT_READ_TIMEOUT_MS): ByteArray
    fun write(data: ByteArray, length: Int, timeoutMs: Int = DEFAULT_WRITE_TIMEOUT_MS)

    companion object {
        // Long enough for a device that answers after printing; busy devices send 0x16 meanwhile.
        const val DEFAULT_READ_TIMEOUT_MS = 5_000
        const val DEFAULT_WRITE_TIMEOUT_MS = 5_000
    }
}
