/*
 * Prefixes a line with a one-character alignment marker and later strips it off again, turning the
 * marker into a numeric alignment code.
 */
package com.lanlavo.fiscal

/** Inline alignment markers for fiscal lines: CENTER (U+0001) / RIGHT (U+0002). */
object FiscalAlignedText {
    private const val CENTER = '\u0001'
    private const val RIGHT = '\u0002'

    fun center(text: String): String = "\u0001$text"

    data class ParsedLine(val text: String, val alignment: Int)

    /**
     * Reads only the first character: U+0001 gives alignment 1, U+0002 gives 2, and anything else
     * gives 0 with the text unchanged, so U+0001 followed by "Total" parses to ("Total", 1).
     */
    fun parse(line: String): ParsedLine {
        if (line.isEmpty()) return ParsedLine("", 0)
        return when (line[0]) {
            '\u0001' -> ParsedLine(line.substring(1), 1)
            '\u0002' -> ParsedLine(line.substring(1), 2)
            else -> ParsedLine(line, 0)
        }
    }
}
