/*
 * Builds a refund (storno) fiscal document by first building the ordinary sale document from the
 * same order rows, then copying its lines with positive quantities and prices and attaching the
 * original receipt's UNP, number, date-time, fiscal memory number and reason. Input checks run
 * first, and the positive-total check runs only after the refund lines exist. One computed total
 * feeds both the single payment line and whichever free text is chosen. Free text comes from a
 * short credit-note block, the detailed order formatter, or nothing, in that priority.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fiscal.FiscalConstants
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalFreeTextFormatter
import com.lanlavo.fiscal.FiscalInvoiceNumberParser
import com.lanlavo.fiscal.FiscalPaymentKindResolver
import com.lanlavo.fiscal.FiscalPaymentLine
import com.lanlavo.fiscal.FiscalStornoDocument

import java.math.BigDecimal
import java.math.RoundingMode

object FiscalStornoDocumentBuilder {
    fun build(
        config: FiscalDeviceConfig,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        vatIncluded: Boolean,
        paymentMethod: Int,
        paymentTypeId: Int,
        stornoForm: StornoFiscalBonFormData,
        includeDetailOnFiscalReceipt: Boolean = true,
        creditNoteNumber: String? = null,
        documentNumber: Int? = null,
        documentDate: String? = null,
        useStockVatGroupLineNames: Boolean = false,
        pricesAlreadyDiscounted: Boolean = true,
        devicePrintColumns: Int? = null,
    ): FiscalStornoDocument {
        require(rows.isNotEmpty()) { "Няма редове за сторно фискален бон." }
        require(stornoForm.receiptNumber.isNotBlank()) { "Липсва номер на касовата бележка." }
        require(stornoForm.fiscalMemoryNumber.isNotBlank()) { "Липсва номер на фискална памет." }
        val unp = StornoFiscalBonUnpHelper.resolveOriginalUnpForDevice(stornoForm)
        require(stornoForm.receiptDateTime.trim().isNotEmpty()) {
            "Липсва дата и час на оригиналната касова бележка."
        }
        // The optional device column count is resolved against the config, and the derived inner
        // width is shared by both free-text builders so their lines fit the same paper.
        val printColumns = config.resolvePrintColumns(devicePrintColumns)
        val lineWidth = FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(printColumns)

        // The sale builder gets the same discount, VAT, payment and naming inputs, so refund lines
        // carry the same names, VAT groups and prices the sale would; documentNumber, documentDate
        // and pricesAlreadyDiscounted are not passed here and only shape the detailed text.
        val originalDocument = FiscalSaleDocumentBuilder.build(
                config = config,
                rows = rows,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                vatIncluded = vatIncluded,
                paymentTypeId = paymentTypeId,
                paymentMethod = paymentMethod,
                useStockVatGroupLineNames = useStockVatGroupLineNames,
                devicePrintColumns = devicePrintColumns
            )
        // Taking the absolute value makes the refund lines positive whatever sign the rows carry;
        // for example quantity -1.2345 becomes 1.235 and price -2.345 becomes 2.35.
        val refundLines = originalDocument.lines.map { line ->
            line.copy(
                quantity = line.quantity.abs().setScale(3, RoundingMode.HALF_UP),
                unitPrice = line.unitPrice.abs().setScale(2, RoundingMode.HALF_UP),
            )
        }
        // Sum of unitPrice × quantity over the refund lines, each line's amount rounded half-up to
        // cents. For example, lines 2 × 1.255 and 1 × 3.10 give 5.62. This one figure feeds the
        // payment line, the free text and the zero check, so all three always agree.
        val totalAmount =
            refundLines
                .fold(BigDecimal.ZERO) { acc, line ->
                    acc.add(line.unitPrice.multiply(line.quantity).setScale(2, RoundingMode.HALF_UP))
                }
                .abs()
                .setScale(2, RoundingMode.HALF_UP)
        // Because the total is an absolute value it cannot be negative, so this rejects only a
        // zero sum, such as rows whose prices or quantities round to zero.
        require(totalAmount > BigDecimal.ZERO) { "Сумата за сторно фискален бон е нула." }

        // A non-blank credit note number wins even when includeDetailOnFiscalReceipt is true; the
        // detailed text is used only without one.
        val freeTextLines = when {
            !creditNoteNumber.isNullOrBlank() ->
                buildCompactCreditNoteFiscalLines(creditNoteNumber, lineWidth, totalAmount.toDouble())
            includeDetailOnFiscalReceipt ->
                OrderReceiptFormatter.buildFiscalFreeTextLines(
                    rows = rows,
                    documentDiscountPercent = documentDiscountPercent,
                    maxDiscountPercent = maxDiscountPercent,
                    documentNumber = documentNumber,
                    lineWidth = lineWidth,
                    paidAmount = totalAmount.toDouble(),
                    documentTotal = totalAmount.toDouble(),
                    vatIncluded = vatIncluded,
                    pricesAlreadyDiscounted = pricesAlreadyDiscounted,
                    documentDate = documentDate,
                )
            else -> emptyList()
        }
        // The till number is passed by position among named arguments, so it must stay matched to
        // that slot in the constructor's parameter order.
        val document =
            FiscalStornoDocument(
                originalUnp = unp,
                originalReceiptNumber =
                    StornoFiscalBonUnpHelper.normalizeGlobalReceiptNumber(stornoForm.receiptNumber),
                originalDateTime =
                    StornoFiscalBonUnpHelper.toFiscalDeviceDateTimeOrThrow(stornoForm.receiptDateTime),
                originalFmNumber =
                    StornoFiscalBonUnpHelper.normalizeFiscalMemory(stornoForm.fiscalMemoryNumber),
                stornoReason = stornoForm.reason.code,
                lines = refundLines,
                payments =
                    listOf(
                        FiscalPaymentLine(
                            kind = FiscalPaymentKindResolver.resolve(paymentTypeId, paymentMethod),
                            amount = totalAmount,
                        ),
                    ),
                operatorNumber = config.operatorNumber,
                operatorPassword = config.operatorPassword,
                FiscalConstants.TILL_NUMBER,
                detailTextLines = freeTextLines,
                printColumns = printColumns,
                paperWidthMm = config.paperWidthMm,
            )
        return document
    }

    /**
     * Produces exactly three lines: the heading with the displayed credit note number, an empty
     * spacer, and the total line. The total is clamped so a negative value prints as 0.00, and
     * trailing spaces are trimmed from each line, which leaves the spacer empty.
     */
    private fun buildCompactCreditNoteFiscalLines(
        creditNoteNumber: String,
        lineWidth: Int,
        totalAmount: Double,
    ): List<String> =
        listOf(
            "По кредитно известие № " +
                FiscalInvoiceNumberParser.display(creditNoteNumber.trim()),
            "",
            OrderReceiptFormatter.fiscalSettlementTotalLine(
                "Общо",
                totalAmount.coerceAtLeast(0.0),
                lineWidth,
            ),
        ).map { it.trimEnd() }
}
