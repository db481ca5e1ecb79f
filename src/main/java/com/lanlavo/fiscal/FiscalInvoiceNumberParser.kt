package com.lanlavo.fiscal

import java.io.IOException

object FiscalInvoiceNumberParser {
    private const val MAX = 9_999_999_999L

    /** Номер от app = номер на фактура за ФУ (цифри). */
    @Throws(IOException::class)
    fun parse(raw: String): Long {
        val trimmed = raw.trim()
        require(trimmed.isNotEmpty()) { "Липсва номер на фактура." }
        // Non-digit characters are dropped, so "INV-0087" parses as 87. An all-zero or digit-free
        // input becomes 0, which the range check then rejects.
        val digits = trimmed.filter { it.isDigit() }.trimStart('0').ifEmpty { "0" }
        val number = digits.toLongOrNull()
            ?: throw IllegalArgumentException("Невалиден номер на фактура: $raw")
        // The upper bound is the largest ten-digit number, which matches the ten-character padding
        // in display.
        if (number !in 1..MAX) {
            throw IllegalArgumentException("Номерът на фактурата е извън допустимия диапазон.")
        }
        return number
    }

    /** Номер само от цифри се допълва с водещи нули до 10 знака (напр. 87 → 0000000087). */
    fun display(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return trimmed
        // Any non-digit character leaves the value trimmed but unpadded. Only all-digit input is
        // normalised.
        if (trimmed.any { !it.isDigit() }) return trimmed
        val significant = trimmed.filter { it.isDigit() }.trimStart('0').ifEmpty { "0" }
        return significant.padStart(10, '0')
    }
}
