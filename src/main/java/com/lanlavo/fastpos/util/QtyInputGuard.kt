/*
 * Checks each edit of a quantity field and returns the cleaned text to accept, or null to reject
 * the edit.
 */
package com.lanlavo.fastpos.util

/** Допуска само кратки редакции и число с ограничен брой цифри; иначе връща null. */
fun acceptQtyInput(
    previousText: String,
    newText: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3,
    maxKeystrokeBurstDelta: Int = 6,
): String? {
    if (newText.isEmpty()) return ""
    // Rejects large jumps: going from "1" to "12345678" adds 7 characters, over the default of 6.
    if (newText.length - previousText.length > maxKeystrokeBurstDelta) return null
    val clean = if (allowDecimal) {
        newText.replace(',', '.').filter { it.isDigit() || it == '.' }
    } else {
        newText.filter { it.isDigit() }
    }
    // For example "1,5kg" cleans to "1.5", giving integer part "1" and fraction "5"; "1.2.3"
    // splits into three parts and is rejected.
    val parts = clean.split('.')
    if (parts.size > 2) return null
    val intPart = parts[0]
    val frac = parts.getOrNull(1).orEmpty()
    if (intPart.length > maxIntegerDigits) return null
    if (frac.length > maxFractionDigits) return null
    return clean
}
