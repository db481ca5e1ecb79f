/*
 * Prepares receipt text and invoice buyer data for Datecs and Daisy fiscal devices. Detail and
 * non-fiscal lines go through FiscalFreeTextFormatter at the document's print width. Buyer data is
 * checked and packed once into a tab-separated string by invoiceBuyerPayload. The Daisy path sends
 * that string as is, and the Datecs path splits it back into separate arguments.
 */
package com.lanlavo.fiscal

import com.lanlavo.fiscal.daisy.DaisyClient
import com.lanlavo.fiscal.datecs.DatecsCommands
import java.math.BigDecimal
import java.math.RoundingMode

object FiscalReceiptPrinter {

    /**
     * Validation works by building the payload and discarding it, so it throws
     * IllegalArgumentException exactly where printing would.
     */
    fun validateInvoiceBuyer(buyer: FiscalInvoiceBuyer) {
        invoiceBuyerPayload(buyer)
    }

    fun wrappedDetailLines(document: FiscalSaleDocument): List<String> =
        FiscalFreeTextFormatter.wrapAllLines(
            document.detailTextLines.filter { it.isNotBlank() },
            document.printColumns
        )

    fun wrappedStornoDetailLines(document: FiscalStornoDocument): List<String> =
        FiscalFreeTextFormatter.wrapAllLines(
            document.detailTextLines.filter { it.isNotBlank() },
            document.printColumns
        )

    /**
     * Products are summed unrounded and rounded once at the end, e.g. 0.335 × 3 = 1.005 becomes
     * 1.01 with HALF_UP.
     */
    fun fiscalTotal(document: FiscalSaleDocument): BigDecimal {
        var sum = BigDecimal.ZERO
        for (line in document.lines) {
            sum = sum.add(line.unitPrice.multiply(line.quantity))
        }
        return sum.setScale(2, RoundingMode.HALF_UP)
    }

    /**
     * Данни за купувач по фактура.
     * Формат на текста: (празно) TAB МОЛ TAB Фирма TAB ред1 TAB ред2 TAB 0 TAB ЕИК TAB ДДС.
     */
    fun invoiceBuyerPayload(buyer: FiscalInvoiceBuyer): String {
        val name = buyer.buyerName.trim().take(36)
        if (name.isEmpty()) throw IllegalArgumentException("Липсва име на купувач за фактура.")
        // A blank MOL falls back to the already checked buyer name.
        val mol = buyer.mol.trim().take(36).ifBlank { name }
        val a1 = buyer.addressLine1.trim().take(36)
        val a2 = buyer.addressLine2.trim().take(36)
        val bulstat = normalizeBulstat(buyer.bulstat)
        val vat = normalizeVatNumber(buyer.vatNumber, bulstat)
        return listOf("", mol, name, a1, a2, "0", bulstat, vat).joinToString("\t")
    }

    fun printInvoiceBuyer(
        api: DatecsCommands,
        buyer: FiscalInvoiceBuyer
    ) {
        // Field 5 is always "0" from the payload and becomes the integer argument, with 0 if it
        // does not parse.
        val parts = invoiceBuyerPayload(buyer).split('\t')
        api.printInvoiceBuyerData(
            parts.getOrElse(0) { "" },
            parts.getOrElse(1) { "" },
            parts.getOrElse(2) { "" },
            parts.getOrElse(3) { "" },
            parts.getOrElse(4) { "" },
            parts.getOrElse(5) { "0" }.toIntOrNull() ?: 0,
            parts.getOrElse(6) { "" },
            parts.getOrElse(7) { "" }
        )
    }

    private fun normalizeBulstat(raw: String): String {
        // Digits past 13 are cut before the length check, so only inputs with fewer than 9 digits
        // are rejected; "BG 123456789" gives "123456789".
        val digits = raw.filter { it.isDigit() }.take(13)
        if (digits.length !in 9..13) {
            throw IllegalArgumentException(
                "Липсва или е невалиден ЕИК/БУЛСТАТ на купувача (нужни 9–13 цифри)."
            )
        }
        return digits
    }

    private fun normalizeVatNumber(raw: String, bulstat: String): String {
        val trimmed = raw.trim().uppercase()
        // Input that already starts with BG and is 11–14 characters long is kept. Otherwise its
        // digits are prefixed with BG, e.g. "123 456 789" gives "BG123456789". If neither case
        // applies, BG is added to the bulstat.
        if (trimmed.startsWith("BG") && trimmed.length in 11..14) {
            return trimmed.take(14)
        }
        val digits = trimmed.filter { it.isDigit() }
        return when {
            digits.length in 9..13 -> ("BG" + digits).take(14)
            else -> ("BG" + bulstat).take(14)
        }
    }

    fun printInvoiceBuyer(c: DaisyClient, buyer: FiscalInvoiceBuyer) {
        c.printInvoiceBuyerData(invoiceBuyerPayload(buyer))
    }

    fun linesForNonFiscalPrint(document: FiscalNonFiscalDocument): List<String> {
        // The column width is only used by the plain wrapping branch.
        val cols = FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(document.printColumns)
        return when {
            document.useFiscalFreeTextWrapping ->
                FiscalFreeTextFormatter.wrapAllLines(document.textLines, document.printColumns)
            else ->
                FiscalFreeTextFormatter.wrapPlainLinesToWidth(document.textLines, cols)
        }
    }
}
