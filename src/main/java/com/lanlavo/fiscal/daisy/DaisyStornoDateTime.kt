package com.lanlavo.fiscal.daisy

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Преобразувания на дата/час за Daisy сторно. */
object DaisyStornoDateTime {

    private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale("bg"))

    /** Фискален формат: dd-MM-yy HH:mm:ss */
    private val groupBDateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss", Locale.US)

    /** Daisy Compact S — без секунди: dd-MM-yy HH:mm */
    private val compactSDateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm", Locale.US)

    /** Формат за команда Сторно (група В): ddMMyyHHmmss */
    private val groupBCommandFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyHHmmss", Locale.US)

    /** Дата/час на оригиналния документ за сторно (група В) във формат `ddMMyyHHmmss`. */
    fun toGroupBOpenDateTime(displayOrFiscal: String): String {
        // Only one " DST" or " dst" suffix is removed, so a mixed-case form such as " Dst" stays
        // and makes every parse attempt fail.
        val ldt = parse(displayOrFiscal.trim().removeSuffix(" DST").removeSuffix(" dst"))
            ?: throw IllegalArgumentException("Невалидна дата/час за Daisy сторно: $displayOrFiscal")
        return ldt.format(groupBCommandFormatter)
    }

    /** Daisy Compact S — `dd-MM-yy HH:mm` без секунди. */
    fun toCompactSOpenDateTime(displayOrFiscal: String): String {
        val ldt = parse(displayOrFiscal.trim().removeSuffix(" DST").removeSuffix(" dst"))
            ?: throw IllegalArgumentException("Невалидна дата/час за Daisy Compact S сторно: $displayOrFiscal")
        // Seconds are dropped by truncation, not rounding, so 15:30:59 becomes "15:30".
        return ldt.format(compactSDateTimeFormatter)
    }

    /** Само цифрите на номера на касовата бележка, 7 знака с водещи нули. */
    fun toCompactSReceiptNumber(receiptNumber: String): String {
        val digits = receiptNumber.trim().filter(Char::isDigit)
        if (digits.isEmpty()) {
            throw IllegalArgumentException("Липсва номер на касовата бележка.")
        }
        // Only the last 7 digits are kept and shorter values are left-padded, so "№ 12345" becomes
        // "0012345" and "123456789" becomes "3456789".
        return digits.takeLast(7).padStart(7, '0')
    }

    private fun parse(raw: String): LocalDateTime? {
        if (raw.isEmpty()) {
            return null
        }
        // The formats are tried in order and the first that parses wins, so an input that two
        // patterns could read is always read by the earlier one.
        return runCatching { LocalDateTime.parse(raw, dateTimeFormatter) }
            .recoverCatching { LocalDateTime.parse(raw, groupBDateTimeFormatter) }
            .recoverCatching {
                // This accepts ISO-style input: replacing 'T' lets "2024-01-31T15:30:45.123" parse
                // as "2024-01-31 15:30:45" once it is cut to 19 characters.
                LocalDateTime.parse(
                    raw.replace('T', ' ').take(19),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
                )
            }
            .recoverCatching {
                // Only an all-digit string of 12 or more digits reaches this format, and anything
                // after the 12th digit is dropped, so "310124153045" parses as 31.01.24 15:30:45.
                if (raw.length >= 12 && raw.all(Char::isDigit)) {
                    LocalDateTime.parse(raw.take(12), groupBCommandFormatter)
                } else {
                    null
                }
            }
            .getOrNull()
    }
}
