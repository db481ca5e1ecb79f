package com.lanlavo.fastpos.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter

object OrderReceiptFormatter {
    private const val DISCOUNT_DASH = "\u2013"
    private const val RECEIPT_DATE_INPUT_PATTERN = "dd.MM.yyyy"

    data class OperationReceiptUiPreview(
        val nameLine: String,
        val attributeLines: List<String>,
        val discountLine: String?,
        val detailPrefix: String,
        val lineTotal: String
    )

    // ── Фискален документ ────────────────────────

    /**
     * Ред с номер на документа и, когато има дата: `Док. No: 231/11.05.2025`, иначе: `Док. No: 231`.
     * При липсващ или неположителен номер → `null`.
     */
    fun formatFiscalDocumentHeaderLine(documentNumber: Int?, documentDate: String?): String? {
        /**
         * A zero or negative document number gives `null`, the same as a missing one, so no header
         * line is printed.
         */
        val d = documentNumber?.takeIf { it > 0 } ?: return null
        val datePartForLine = formatReceiptDocumentDate(documentDate)
        return if (datePartForLine != null) "Док. No: $d/$datePartForLine" else "Док. No: $d"
    }

    /**
     * Дата в дд.мм.гггг (от ISO или дд.мм.гггг, първите 10 символа).
     * Ако не се разчете → първите 10 символа; празен вход → `null`.
     */
    fun formatReceiptDocumentDate(raw: String?): String? {
        val t0 = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Only the first 10 characters are parsed, so an ISO date-time such as `2025-05-11T10:00`
        // is read as its date part.
        val dIso = t0.take(10)
        try {
            return LocalDate.parse(dIso).format(DateTimeFormatter.ofPattern(RECEIPT_DATE_INPUT_PATTERN))
        } catch (_: Throwable) {
            // не е ISO дата — опитваме дд.мм.гггг
        }
        return try {
            // The same pattern is used for reading and writing, so this branch only checks that
            // the input is a valid dd.MM.yyyy date and returns it in canonical form.
            LocalDate.parse(dIso, DateTimeFormatter.ofPattern(RECEIPT_DATE_INPUT_PATTERN))
                .format(DateTimeFormatter.ofPattern(RECEIPT_DATE_INPUT_PATTERN))
        } catch (_: Throwable) {
            // Unparseable input is returned as its first 10 characters rather than failing, so the
            // header line always gets some date text.
            dIso
        }
    }

    enum class ReceiptTemplateType {
        SALE,
        INVOICE,
        CREDIT_NOTE,
        STORNO,
        COMPLAINT_PROTOCOL,
        REPRINT_SALE
    }

    /**
     * Paper 57 mm wide gives 32 columns; any other width, including unknown ones, gets 48.
     */
    fun lineColumnsForPaperWidthMm(paperWidthMm: Int): Int = when (paperWidthMm) {
        57 -> 32
        else -> 48
    }

    private class LineLayout(val width: Int) {
        /** Центрира текста с водещи интервали (без запълване отдясно). */
        fun centerInWidth(text: String): String {
            val t = text.trim()
            if (t.isEmpty()) return ""
            if (t.length >= width) return t.take(width)
            // No padding is added on the right; with width 32 and a 10-character text, pad = 11
            // spaces.
            val pad = (width - t.length) / 2
            return " ".repeat(pad.coerceAtLeast(0)) + t
        }

        fun centerInFullWidth(text: String): String {
            val t = text.trim()
            if (t.isEmpty()) return ""
            if (t.length >= width) return t.take(width)
            val free = width - t.length
            // When the free space is odd, the extra space goes to the right; width 32 and text 9
            // give 11 spaces left and 12 right.
            val left = free / 2
            return " ".repeat(left) + t + " ".repeat(free - left)
        }

        fun chunkToWidth(text: String): List<String> {
            val rest = text.trim()
            if (rest.isEmpty()) return emptyList()
            val out = ArrayList<String>()
            var r = rest
            while (r.isNotEmpty()) {
                out.add(r.take(width))
                // The start of each continuation chunk is trimmed so wrapped lines never begin
                // with a space.
                r = r.drop(width).trimStart()
            }
            return out
        }

        fun fillLine(ch: Char): String = ch.toString().repeat(width)

        fun wrapName(prefix: String, name: String): List<String> {
            val n = width - prefix.length
            // With fewer than 8 columns left after the prefix, wrapping is not attempted and the
            // prefix plus name is cut to one line.
            if (n < 8) return listOf((prefix + name).take(width))
            val out = ArrayList<String>()
            var rest = name.trim()
            // A blank name still produces one line holding just the prefix.
            if (rest.isEmpty()) return listOf(prefix.trimEnd())
            // Only the first line carries the prefix; continuation lines use the full width.
            out.add(prefix + rest.take(n))
            rest = rest.drop(n).trimStart()
            while (rest.isNotEmpty()) {
                out.add(rest.take(width))
                rest = rest.drop(width).trimStart()
            }
            return out
        }

        fun rightAlignDetail(
            qty: String,
            measure: String,
            unitPrice: String,
            lineGross: String,
            includeMeasure: Boolean = true,
            rightInset: Int = 0
        ): String {
            val safeInset = rightInset.coerceAtLeast(0)
            val lineW = (width - safeInset).coerceAtLeast(1)
            var s = if (includeMeasure) {
                "$qty   $measure x   $unitPrice =   $lineGross"
            } else {
                "$qty x $unitPrice = $lineGross"
            }
            // Text longer than the available width is cut from the right, so the end of the line
            // is lost first.
            if (s.length >= lineW) return s.take(lineW)
            return s.padStart(lineW)
        }

        /** [originalUnitPrice]+" – "+[percentForPrint]+" %" — отделен ред, надясно, без qty. */
        fun rightAlignOriginalEnDashPercent(
            originalUnitPrice: String,
            percentForPrint: String,
            rightInset: Int = 0
        ): String {
            val safeInset = rightInset.coerceAtLeast(0)
            val lineW = (width - safeInset).coerceAtLeast(1)
            val s = "$originalUnitPrice $DISCOUNT_DASH $percentForPrint %"
            if (s.length >= lineW) return s.take(lineW)
            return s.padStart(lineW)
        }

        /** "– "+[percentForPrint]+" %", подравнено надясно. */
        fun rightAlignDashPercent(percentForPrint: String, rightInset: Int = 0): String {
            val safeInset = rightInset.coerceAtLeast(0)
            val lineW = (width - safeInset).coerceAtLeast(1)
            val s = "$DISCOUNT_DASH $percentForPrint %"
            if (s.length >= lineW) return s.take(lineW)
            return s.padStart(lineW)
        }

        fun signatureLine(prefix: String, padChar: Char = '.'): String {
            val left = prefix.trimEnd()
            // At least 8 pad characters are always added, so a long prefix can make the line wider
            // than [width].
            val counts = (width - left.length).coerceAtLeast(8)
            return left + padChar.toString().repeat(counts)
        }

        /** Ляво label, дясно стойност в една линия (с безопасен fallback при дълъг текст). */
        fun labelValueLine(
            label: String,
            value: String,
            valueRightInset: Int = 0,
            labelLeftInset: Int = 0
        ): String {
            val left = " ".repeat(labelLeftInset.coerceAtLeast(0))
            val l = label.trimEnd()
            val v = value.trim()
            val contentW = (width - valueRightInset.coerceAtLeast(0) - labelLeftInset.coerceAtLeast(0))
                .coerceAtLeast(l.length + v.length + 1)
            if (l.length + v.length + 1 > contentW) return (left + l + " " + v).take(width)
            // With width 32, label `Общо` and value `12.50`, the gap is 32 - 4 - 5 = 23 spaces.
            val gap = (contentW - l.length - v.length).coerceAtLeast(1)
            return left + l + " ".repeat(gap) + v
        }

        /**
         * Многоредов текст: празните редове се пропускат,
         * всеки ред се нарязва на [width] символа.
         */
        fun wrapNoteLines(note: String): List<String> {
            // `\r\n` and lone `\r` are turned into `\n` first, so notes with any line ending split
            // the same way.
            val lines = note.trim()
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split('\n')
            if (lines.isEmpty()) return emptyList()
            val out = ArrayList<String>()
            for (ln in lines) {
                var rest = ln.trim()
                if (rest.isEmpty()) continue
                while (rest.isNotEmpty()) {
                    out.add(rest.take(width))
                    rest = rest.drop(width).trimStart()
                }
            }
            return out
        }
    }

    private data class RowMoney(val unit: Double, val lineTotal: Double)
}
