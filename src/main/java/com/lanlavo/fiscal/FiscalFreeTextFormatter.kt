/*
 * Turns a paper width into a print-column count by building a Datecs LAN device config and asking
 * FiscalPrintColumnsPolicy, then fits free text to that policy's inner text width. Lines are
 * either split into several rows at exact column boundaries or cut down to one row. Trailing
 * spaces are removed, and leading spaces on each continuation row are dropped.
 */
package com.lanlavo.fiscal

/** Разпределя текст по редове според общ брой знаци на хартията. */
object FiscalFreeTextFormatter {
    fun innerTextColumnsForPrintColumns(printColumns: Int): Int =
        FiscalPrintColumnsPolicy.innerTextColumns(printColumns)

    /**
     * Widths under 79 mm resolve as datecs_dp_25x at 56 mm, and 79 or more as datecs_fp_700x at 79
     * mm, so any other width snaps to one of these two.
     */
    fun columnsForPaperMm(paperWidthMm: Int): Int =
        FiscalPrintColumnsPolicy.resolvePrintColumns(
            FiscalDeviceConfig(
                brand = FiscalBrand.DATECS,
                modelId = if (paperWidthMm >= 79) "datecs_fp_700x" else "datecs_dp_25x",
                communicationType = FiscalCommunicationType.LAN,
                address = "0.0.0.0:0",
                paperWidthMm = if (paperWidthMm < 79) 56 else 79,
            ),
        )

    fun innerTextColumns(paperWidthMm: Int): Int =
        innerTextColumnsForPrintColumns(columnsForPaperMm(paperWidthMm))

    fun wrapLine(content: String, printColumns: Int): String {
        val maxColumns = innerTextColumnsForPrintColumns(printColumns)
        val trimmed = content.trimEnd()
        if (trimmed.isEmpty()) return ""
        // Blank input gives an empty row; anything else is cut to the inner width, not wrapped.
        return if (content.length <= maxColumns) trimmed else content.take(maxColumns)
    }

    /**
     * Splitting to the inner width comes first, so the wrapLine pass afterwards only trims each
     * piece.
     */
    fun wrapAllLines(lines: List<String>, printColumns: Int): List<String> =
        lines
            .flatMap { line -> splitPlainLine(line, innerTextColumnsForPrintColumns(printColumns)) }
            .map { wrapLine(it, printColumns) }

    fun wrapLines(lines: List<String>, printColumns: Int): List<String> =
        lines.filter { !it.isNullOrBlank() }.map { wrapLine(it, printColumns) }

    fun wrapPlainLinesToWidth(lines: List<String>, maxColumns: Int): List<String> =
        lines.flatMap { splitPlainLine(it, maxColumns) }

    fun wrapPlainLines(lines: List<String>, printColumns: Int): List<String> =
        wrapPlainLinesToWidth(lines, printColumns)

    /**
     * Example with width 4: "abcdefgh ij" gives "abcd", "efgh", "ij", because the space left after
     * each cut is trimmed.
     */
    private fun splitPlainLine(text: String, width: Int): List<String> {
        if (text.isEmpty()) return listOf("")
        var remaining = text.trimEnd()
        if (remaining.isEmpty()) return listOf("")
        if (remaining.length <= width) return listOf(remaining)
        val parts = mutableListOf<String>()
        while (remaining.length > width) {
            parts.add(remaining.take(width))
            remaining = remaining.drop(width).trimStart()
        }
        if (remaining.isNotEmpty()) parts.add(remaining)
        return parts
    }
}
