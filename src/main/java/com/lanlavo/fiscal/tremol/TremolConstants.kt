/*
 * Holds the Tremol framing bytes, ping replies, command codes, field widths, wait limits and retry
 * counts that the device code in this package shares.
 */
package com.lanlavo.fiscal.tremol

object TremolConstants {
    const val MARKER_STX: Byte = 0x02
    const val MARKER_ETX: Byte = 0x0A
    const val MARKER_SPACE: Byte = 0x20
    const val MARKER_ACK: Byte = 0x06
    const val MARKER_NACK: Byte = 0x15
    const val MARKER_RETRY: Byte = 0x0E
    const val PING_DEVICE_READY: Byte = 0x40
    const val PING_DEVICE_BUSY: Byte = 0x41
    const val MAX_SEQUENCE = 127
    /**
     * TremolApi cuts goods names to four less than this value and pads them back to it.
     */
    const val ITEM_TEXT_LENGTH = 36
    /** Максимална дължина на свободен текст / коментар. */
    const val COMMENT_TEXT_MAX = 30
    const val CMD_PING = 0x09.toByte()
    const val CMD_VERSION = 0x21.toByte()
    const val CMD_GET_STATUS = 0x20.toByte()
    const val CMD_SET_DATE_TIME = 0x48.toByte()
    const val CMD_GET_DATE_TIME = 0x68.toByte()
    const val CMD_READ_FD_NUMBERS = 0x60.toByte()
    const val CMD_DAILY_REPORT = 0x7C.toByte()
    const val CMD_OPEN_RECEIPT = 0x30.toByte()
    const val CMD_FREE_TEXT = 0x37.toByte()
    const val CMD_SELL_ITEM = 0x31.toByte()
    const val CMD_SELL_DEPARTMENT = 0x34.toByte()
    const val CMD_SUBTOTAL = 0x33.toByte()
    const val CMD_PAYMENT = 0x35.toByte()
    const val CMD_FULL_PAYMENT_CLOSE = 0x36.toByte()
    const val CMD_CLOSE_RECEIPT = 0x38.toByte()
    const val CMD_LAST_RECEIPT_NUM = 0x71.toByte()
    const val CMD_LAST_RECEIPT_QR = 0x72.toByte()
    const val CMD_OPEN_NON_FISCAL = 0x2E.toByte()
    const val CMD_CLOSE_NON_FISCAL = 0x2F.toByte()
    const val CMD_ABORT_RECEIPT = 0x39.toByte()
    const val CMD_CASH_TRANSFER = 0x3B.toByte()
    const val CMD_DUPLICATE = 0x3A.toByte()
    /**
     * The wait after closing a receipt, six times longer than the default busy wait of 15 s.
     */
    const val POST_RECEIPT_READY_WAIT_MS = 90_000L
    const val DEFAULT_BUSY_WAIT_MS = 15_000L
    const val MAX_WRITE_RETRIES = 3
    const val MAX_READ_RETRIES = 200
}
