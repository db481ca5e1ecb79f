/*
 * Converts between dd.MM.yyyy text, LocalDate and epoch millis, and filters typing in a Compose
 * date field. formatDdMmYyyyInput compares the old and new digit counts to decide whether the user
 * is deleting. It rejects forward edits that fail isValidDateDigitBuffer, re-lays the digits out
 * with formatDateDigitsToDisplay, and places the caret with caretPosAfterNthDigit by digit count,
 * so inserted or removed dots don't move the user's position. The parse functions accept only the
 * finished ten-character form.
 */
package com.lanlavo.fastpos.util

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date inputs shown as **`dd.MM.yyyy`**.
 * Formats use Java `DateTimeFormatter` + `Locale.UK` (fixed Gregorian/English symbols).
 * Conversion to epoch millis uses **`ZoneId.systemDefault()`** unless another zone is given.
 */
val ddMmYyyyFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.UK)

fun localDateToDdMmYyyy(date: LocalDate): String = date.format(ddMmYyyyFormatter)

/**
 * Parses `dd.MM.yyyy` (exactly four-digit year segment) to [LocalDate] or null.
 */
fun parseDdMmYyyyToLocalDate(raw: String): LocalDate? {
    val s = raw.trim()
    // Fixed length and dot positions reject short forms such as 1.2.2024 before any number
    // parsing; runCatching turns a throw from toInt or LocalDate.of (e.g. 31.02.2024) into null.
    if (s.length != 10 || s[2] != '.' || s[5] != '.') return null
    return runCatching {
        val y = s.substring(6, 10).toInt()
        val m = s.substring(3, 5).toInt()
        val d = s.substring(0, 2).toInt()
        LocalDate.of(y, m, d)
    }.getOrNull()
}

/**
 * Epoch millis at the start of the day in [zone] for [raw] `dd.MM.yyyy`, or null if invalid.
 */
fun parseDdMmYyyyToEpochMilli(
    raw: String,
    zone: ZoneId = ZoneId.systemDefault(),
): Long? {
    val ld = parseDdMmYyyyToLocalDate(raw) ?: return null
    // Midnight in the given zone, e.g. 01.01.2024 with UTC gives 1704067200000.
    return ld.atStartOfDay(zone).toInstant().toEpochMilli()
}

/**
 * Prefix validation for emerging `ddMMyyyy` (8 digits) plus **`ddMMyy`** (6 digits).
 * Six digits: the year is **`2000 + yearSuffix`** (00–99 → 2000–2099).
 */
fun isValidDateDigitBuffer(d: String): Boolean {
    if (d.isEmpty()) return true
    if (d.any { !it.isDigit() }) return false
    if (d.length > 8) return false
    // Checks build up with prefix length so an impossible prefix is refused early: "32" fails the
    // day range here.
    if (d.length >= 2) {
        val day = d.substring(0, 2).toIntOrNull() ?: return false
        if (day !in 1..31) return false
    }
    // The first month digit must be 0 or 1, so "013" is refused before the second month digit
    // arrives.
    if (d.length >= 3) {
        val c3 = d[2]
        if (c3 !in '0'..'1') return false
    }
    if (d.length >= 4) {
        val month = d.substring(2, 4).toIntOrNull() ?: return false
        if (month !in 1..12) return false
        val day = d.substring(0, 2).toIntOrNull() ?: return false
        // Uses 29 for February because the year isn't known yet; "3002" fails, while "2902" passes
        // until the year is checked.
        if (day > maxDayUpperBoundForMonth(month)) return false
    }
    // A complete ddMMyy: "290223" maps to 29.02.2023 and fails, "290224" maps to 2024 and passes.
    if (d.length == 6) {
        val day = d.substring(0, 2).toIntOrNull() ?: return false
        val month = d.substring(2, 4).toIntOrNull() ?: return false
        val y2 = d.substring(4, 6).toIntOrNull() ?: return false
        val fullY = 2000 + y2
        return runCatching { LocalDate.of(fullY, month, day) }.isSuccess
    }
    if (d.length == 8) {
        val day = d.substring(0, 2).toIntOrNull() ?: return false
        val month = d.substring(2, 4).toIntOrNull() ?: return false
        val year = d.substring(4, 8).toIntOrNull() ?: return false
        // Eight digits also require the year to lie in 1900..2100 inclusive.
        if (year !in 1900..2100) return false
        return runCatching { LocalDate.of(year, month, day) }.isSuccess
    }
    // Lengths 1, 3, 5 and 7 pass once the prefix checks above succeed.
    return true
}

private fun progressiveDateDigits(dig: String): String =
    buildString {
        dig.forEachIndexed { i, c ->
            if (i == 2 || i == 4) append('.')
            append(c)
        }
    }

/**
 * Formats [digitsRaw] into `dd.MM.yyyy`.
 * @param allowSixDigitShortcut When true, six digits are treated as completed `ddMMyy` (progressive layout until valid).
 */
private fun formatDateDigitsToDisplay(digitsRaw: String, allowSixDigitShortcut: Boolean): String {
    val dig = digitsRaw.filter { it.isDigit() }.take(8)
    if (dig.isEmpty()) return ""
    if (dig.length <= 5) return progressiveDateDigits(dig)
    if (dig.length == 6) {
        if (allowSixDigitShortcut) {
            val d = dig.substring(0, 2)
            val m = dig.substring(2, 4)
            val yEnd = dig.substring(4, 6)
            val yFull = 2000 + (yEnd.toIntOrNull() ?: 0)
            val probe = runCatching {
                LocalDate.of(
                    yFull,
                    m.toIntOrNull() ?: 1,
                    d.toIntOrNull() ?: 1,
                )
            }
            // E.g. "150324" becomes 15.03.2024; an impossible date such as "310224" falls through
            // to the progressive layout 31.02.24.
            if (probe.isSuccess) return String.format(Locale.US, "%s.%s.%04d", d, m, yFull)
        }
        return progressiveDateDigits(dig)
    }
    // Seven and eight digits are only laid out here; validity is checked by the caller before
    // forward edits.
    if (dig.length == 7) {
        val d = dig.substring(0, 2)
        val m = dig.substring(2, 4)
        val y = dig.substring(4, 7)
        return "$d.$m.$y"
    }
    val d = dig.substring(0, 2)
    val m = dig.substring(2, 4)
    val y = dig.substring(4, 8)
    return "$d.$m.$y"
}

/**
 * Typing filter (digits and dots only): backspace and paste keep caret sane; six valid digits **`ddMMyy`**
 * are expanded to **`dd.MM.20yy`** while typing forward, with the caret placed at the end.
 */
fun formatDdMmYyyyInput(previous: TextFieldValue, newValue: TextFieldValue): TextFieldValue {
    val prevDigits = previous.text.count { it.isDigit() }
    val digits = newValue.text.filter { it.isDigit() }.take(8)
    // Deletions skip the validity gate, so digits can be removed even when the remaining prefix
    // would fail the check.
    val deleting = digits.length < prevDigits
    val gatedDigits = when {
        digits.isEmpty() -> digits
        // A rejected forward edit returns previous unchanged, so the keystroke is dropped.
        !deleting && !isValidDateDigitBuffer(digits) -> return previous
        else -> digits
    }
    // Expansion is off while deleting, so backspacing 15.03.202 to 15.03.20 doesn't re-expand it
    // to 15.03.2020.
    val formatted = formatDateDigitsToDisplay(gatedDigits, !deleting)
    if (formatted.isEmpty() && gatedDigits.isNotEmpty()) return previous
    // The caret target is counted in digits left of the selection start, since reformatting may
    // add or remove dots before it.
    val digitsLeftOfCursor =
        newValue.selection.min
            .coerceIn(0, newValue.text.length)
            .let { newValue.text.take(it).count { ch -> ch.isDigit() } }
    val formattedDigitGoal =
        when {
            // After a six-digit expansion the text holds eight digits and the caret goes to the
            // end; otherwise it keeps its digit position, capped at the digits shown.
            deleting || gatedDigits.length != 6 || formatted.count { it.isDigit() } != 8 ->
                minOf(digitsLeftOfCursor, formatted.count { it.isDigit() })
            else -> formatted.count { it.isDigit() }
        }
    val caret = caretPosAfterNthDigit(formatted, formattedDigitGoal)
    return TextFieldValue(formatted, TextRange(caret))
}

/**
 * Returns the index just past the digitCount-th digit, stepping over a following dot: "15.03.2024"
 * with 2 gives 3, with 8 gives 10.
 */
private fun caretPosAfterNthDigit(formatted: String, digitCount: Int): Int {
    if (digitCount <= 0) return 0
    var digitsSeen = 0
    var i = 0
    while (i < formatted.length) {
        if (formatted[i].isDigit()) {
            digitsSeen++
            i++
            if (digitsSeen >= digitCount) {
                return if (i < formatted.length && formatted[i] == '.') i + 1 else i
            }
        } else {
            i++
        }
    }
    // Asking for more digits than exist puts the caret at the end.
    return formatted.length
}

private fun maxDayUpperBoundForMonth(month: Int): Int =
    when (month) {
        2 -> 29
        4, 6, 9, 11 -> 30
        else -> 31
    }
