/*
 * Runs request-reply exchanges with a Tremol fiscal device over a FiscalTransport. Each send
 * drains stale input, pings until the device reports ready, advances the shared sequence counter,
 * then writes one framed command and rereads up to three times. readChunk groups incoming bytes
 * into pieces ending in 0x0A, 0x15 or 0x0E, readRawResponse picks the reply frame, and
 * parseResponse verifies its checksum. The sequence field is mutable and unguarded, so calls on
 * one instance must not overlap.
 */
package com.lanlavo.fiscal.tremol

import com.lanlavo.fiscal.datecs.Cp1251Encoding
import com.lanlavo.fiscal.transport.FiscalTransport
import kotlin.random.Random

class TremolProtocol(
  private val transport: FiscalTransport,
) {
  /**
   * Starts in 0..126; send increments it before framing and wraps 127 to 0, so frames carry
   * 0..127.
   */
  private var sequence = Random.nextInt(0, 127)

  /**
   * Empty text sends no data bytes; other text passes through TremolText.forDevice and CP1251
   * encoding first.
   */
  fun send(command: Byte, data: String = "", hint: String = ""): TremolResponse {
    val dataBytes = if (data.isEmpty()) {
      ByteArray(0)
    } else {
      Cp1251Encoding.encode(TremolText.forDevice(data))
    }
    return send(command, dataBytes, hint)
  }

  fun send(command: Byte, data: ByteArray, hint: String = ""): TremolResponse {
    // Drops leftover bytes so a late reply is not taken for this command's answer.
    transport.clearReceive()
    waitForDeviceReady(hint, 15_000L)
    // Advanced once per command, so all three attempts resend an identical frame; e.g. 126 becomes
    // 127, then 127 becomes 0.
    sequence = if (sequence >= 127) 0 else sequence + 1
    val frame = buildHostFrame(command, data)
    // A null from readRawResponse, meaning silence or a 0x15 frame, leads to another write; the
    // third null throws.
    repeat(3) { attempt ->
      transport.write(frame, frame.size, WRITE_TIMEOUT_MS)
      val raw = readRawResponse(hint)
      if (raw != null) {
        return parseResponse(raw, hint)
      }
      if (attempt == 2) {
        throw TremolException(
          if (hint.isBlank()) "Tremol: няма отговор от ФУ." else "$hint: няма отговор от ФУ.",
        )
      }
    }
    throw TremolException(
      if (hint.isBlank()) "Tremol: комуникационна грешка." else "$hint: комуникационна грешка.",
    )
  }

  fun waitUntilReady(hint: String = "", maxWaitMs: Long = 15_000L) {
    waitForDeviceReady(hint = hint, maxBusyWaitMs = maxWaitMs)
  }

  /**
   * Pings with the single byte 0x09 until the reply starts with '@'; 'A' or silence sleeps
   * BUSY_WAIT_MS and pings again, and any other first byte throws. The deadline is checked only
   * between pings, so one ping can overrun it by up to PING_TIMEOUT_MS.
   */
  private fun waitForDeviceReady(hint: String, maxBusyWaitMs: Long) {
    val deadline = System.currentTimeMillis() + maxBusyWaitMs
    while (System.currentTimeMillis() < deadline) {
      transport.write(byteArrayOf(0x09), 1, WRITE_TIMEOUT_MS)
      val response = readChunk(PING_TIMEOUT_MS)
      if (response.isEmpty()) {
        Thread.sleep(BUSY_WAIT_MS)
        continue
      }
      when (response[0].toInt().toChar()) {
        '@' -> return
        'A' -> Thread.sleep(BUSY_WAIT_MS)
        'B' -> throw TremolException(prefix(hint, "Няма хартия."))
        'C' -> throw TremolException(prefix(hint, "Няма хартия."))
        'D', 'E' -> throw TremolException(prefix(hint, "Прегряване на принтера."))
        'H', 'I' -> throw TremolException(prefix(hint, "Липсва външен дисплей."))
        '`' -> throw TremolException(prefix(hint, "ФУ е заето с друга връзка."))
        'P' -> throw TremolException(prefix(hint, "Изчаква се парола."))
        'p' -> throw TremolException(prefix(hint, "Грешна парола."))
        else -> throw TremolException(prefix(hint, "Неочакван ping отговор."))
      }
    }
    throw TremolException(
      if (hint.isBlank()) "Tremol: ФУ не е готово." else "$hint: ФУ не е готово.",
    )
  }

  /**
   * Reads up to 200 chunks, splitting the buffer at each terminator byte and returning the first
   * frame starting with 0x06 or 0x02. An empty chunk, or a 0x15 frame seen without a 0x0E frame,
   * returns null so send writes again.
   */
  private fun readRawResponse(hint: String): ByteArray? {
    val buffer = mutableListOf<Byte>()
    repeat(200) {
      val chunk = readChunk(READ_CHUNK_TIMEOUT_MS)
      if (chunk.isEmpty()) {
        return null
      }
      for (byte in chunk) {
        buffer += byte
        if (byte == 0x15.toByte() || byte == 0x0E.toByte() || byte == 0x0A.toByte()) {
          var sawWaitMarker = false
          var sawNak = false
          for (frame in splitFrames(buffer)) {
            when (frame.firstOrNull()) {
              0x15.toByte() -> sawNak = true
              0x0E.toByte() -> sawWaitMarker = true
              0x06.toByte(), 0x02.toByte() -> return frame
            }
          }
          buffer.clear()
          // A 0x0E marker drops the rest of this chunk and reads the next one.
          if (sawWaitMarker) {
            break
          }
          if (sawNak) {
            return null
          }
        }
      }
    }
    // Reached when 200 nonempty chunks bring no reply frame and no null-returning case, e.g.
    // repeated 0x0E markers.
    throw TremolException(
      if (hint.isBlank()) "Tremol: timeout при четене." else "$hint: timeout при четене.",
    )
  }

  private fun splitFrames(buffer: MutableList<Byte>): List<ByteArray> {
    val result = mutableListOf<ByteArray>()
    var current = mutableListOf<Byte>()
    for (byte in buffer) {
      current += byte
      if (byte == 0x15.toByte() || byte == 0x0E.toByte() || byte == 0x0A.toByte()) {
        result += current.toByteArray()
        current = mutableListOf()
      }
    }
    return result
  }

  /**
   * Takes the last 0x06 or 0x02 as frame start and the last 0x0A as its end; the two bytes before
   * that end must equal computeChecksum over the bytes between.
   */
  private fun parseResponse(raw: ByteArray, hint: String): TremolResponse {
    var startPayload = -1
    var lastLf = -1
    var useStatusIndex = true

    raw.forEachIndexed { index, byte ->
      when (byte.toInt().toChar()) {
        0x06.toChar() -> {
          startPayload = index
          useStatusIndex = true
        }
        0x02.toChar() -> {
          startPayload = index
          useStatusIndex = false
        }
        0x0A.toChar() -> lastLf = index
      }
    }

    if (startPayload < 0 || lastLf < 0) {
      throw TremolException(prefix(hint, "Невалиден отговор от ФУ."))
    }

    val checksumStart = lastLf - 2
    val expectedChecksum = computeChecksum(raw.copyOfRange(startPayload + 1, checksumStart))
    val actualChecksum = raw.copyOfRange(checksumStart, lastLf)
    if (!expectedChecksum.contentEquals(actualChecksum)) {
      throw TremolException(prefix(hint, "Грешна контролна сума в отговора."))
    }

    // A 0x06 frame yields status bytes checked by TremolStatusParser.requireAckOk; a 0x02 frame
    // yields CP1251 text starting four bytes after the marker.
    return if (useStatusIndex) {
      val status = raw.copyOfRange(startPayload + 2, checksumStart)
      TremolStatusParser.requireAckOk(status, hint)
      TremolResponse(status = status, dataText = "")
    } else {
      val dataStart = startPayload + 4
      val payload = raw.copyOfRange(dataStart, checksumStart)
      TremolResponse(
        status = ByteArray(0),
        dataText = Cp1251Encoding.decode(payload),
      )
    }
  }

  /**
   * Layout: 0x02, length, sequence, command, data, two checksum bytes, 0x0A; e.g. 5 data bytes and
   * sequence 3 give 0x28 and 0x23. The checksum skips the leading 0x02.
   */
  private fun buildHostFrame(command: Byte, data: ByteArray): ByteArray {
    val body = mutableListOf<Byte>()
    body += 0x02
    body += (data.size + 0x23).toByte()
    body += (sequence + 0x20).toByte()
    body += command
    body += data.toList()
    body += computeChecksum(body.drop(1).toByteArray()).toList()
    body += 0x0A
    return body.toByteArray()
  }

  /**
   * XORs all bytes and emits each nibble as 0x30 plus its value, e.g. XOR 0x5A gives 0x35 and
   * 0x3A.
   */
  private fun computeChecksum(fragment: ByteArray): ByteArray {
    var result = 0
    fragment.forEach { byte ->
      result = result xor (byte.toInt() and 0xFF)
    }
    val high = ((result shr 4) and 0x0F) + 0x30
    val low = (result and 0x0F) + 0x30
    return byteArrayOf(high.toByte(), low.toByte())
  }

  /**
   * Polls readByte every POLL_TIMEOUT_MS; a read failure before any byte counts as an empty poll,
   * after one it ends the chunk, so an empty result means nothing arrived within timeoutMs.
   */
  private fun readChunk(timeoutMs: Int): ByteArray {
    val collected = mutableListOf<Byte>()
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
      try {
        val byte = transport.readByte(POLL_TIMEOUT_MS)
        collected += byte.toByte()
        if (collected.last() == 0x0A.toByte() ||
          collected.last() == 0x15.toByte() ||
          collected.last() == 0x0E.toByte()
        ) {
          return collected.toByteArray()
        }
      } catch (_: Exception) {
        if (collected.isNotEmpty()) return collected.toByteArray()
      }
    }
    return collected.toByteArray()
  }

  private fun prefix(hint: String, message: String): String =
    if (hint.isBlank()) message else "$hint: $message"

  companion object {
    private const val PING_TIMEOUT_MS = 3_000
    private const val READ_CHUNK_TIMEOUT_MS = 3_000
    private const val POLL_TIMEOUT_MS = 200
    private const val WRITE_TIMEOUT_MS = 5_000
    private const val BUSY_WAIT_MS = 120L
  }
}
