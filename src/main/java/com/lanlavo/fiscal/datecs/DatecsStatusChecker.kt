/*
 * Raises DatecsFiscalException when error bits are set in a Datecs status array. check applies the
 * group C rules when the group is "C" in any letter case, and the group A rule otherwise; an empty
 * array passes. Group C runs the group A test first, then tests bytes 0 to 2, throwing on the
 * first set bit found. isFiscalReceiptOpen only reports a flag and never throws.
 */
package com.lanlavo.fiscal.datecs

/**
 * Битови проверки на статусните байтове от Datecs ФУ.
 */
object DatecsStatusChecker {

    fun check(statusBytes: ByteArray, deviceGroup: String = "A") {
        if (statusBytes.isEmpty()) return
        if (deviceGroup.equals("C", ignoreCase = true)) {
            checkGroupC(statusBytes)
        } else {
            checkGroupA(statusBytes)
        }
    }

    private fun checkGroupA(statusBytes: ByteArray) {
        // Byte 4 (index 4): бит 5 (0x20) — грешка на устройството.
        if (statusBytes.size < 5) return
        val errorByte = statusBytes[4].toInt() and 0xFF
        if ((errorByte and 0x20) != 0) {
            throw DatecsFiscalException("Фискалното устройство върна грешка (status bytes).")
        }
    }

    private fun checkGroupC(statusBytes: ByteArray) {
        checkGroupA(statusBytes)
        // A 3- or 4-byte array gets only these tests, because checkGroupA needs at least 5 bytes.
        if (statusBytes.size < 3) return
        val b0 = statusBytes[0].toInt() and 0xFF
        val b1 = statusBytes[1].toInt() and 0xFF
        val b2 = statusBytes[2].toInt() and 0xFF
        if ((b0 and 0x01) != 0) {
            throw DatecsFiscalException("ФП: синтактична грешка в командата.")
        }
        if ((b0 and 0x02) != 0) {
            throw DatecsFiscalException("ФП: невалидна команда.")
        }
        if ((b0 and 0x10) != 0) {
            throw DatecsFiscalException("ФП: проблем с печатащия механизъм.")
        }
        if ((b0 and 0x20) != 0) {
            throw DatecsFiscalException("ФП: обща грешка.")
        }
        if ((b1 and 0x01) != 0) {
            throw DatecsFiscalException("ФП: overflow при изпълнение.")
        }
        if ((b1 and 0x02) != 0) {
            throw DatecsFiscalException("ФП: командата не е позволена.")
        }
        if ((b2 and 0x01) != 0) {
            throw DatecsFiscalException("ФП: свърши хартията.")
        }
    }

    fun isFiscalReceiptOpen(statusBytes: ByteArray): Boolean {
        // Arrays of 2 bytes or fewer report no open receipt.
        if (statusBytes.size <= 2) return false
        return (statusBytes[2].toInt() and 0x08) != 0
    }
}
