/*
 * Turns the rows of an order into a fiscal sale document for the fiscal device. It checks the
 * input, then works out the order's gross total and the amount paid now: either the whole total,
 * or a settlement amount capped at that total. That paid amount drives both the free text printed
 * on the receipt and the split into one sale line per VAT group. The payment line is then summed
 * from those sale lines, so the payment always equals the sale lines. The object keeps no state of
 * its own; the order in which build computes its values is the only sequencing.
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fiscal.FiscalConstants
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalFreeTextFormatter
import com.lanlavo.fiscal.FiscalInvoiceBuyer
import com.lanlavo.fiscal.FiscalInvoiceNumberParser
import com.lanlavo.fiscal.FiscalPaymentKindResolver
import com.lanlavo.fiscal.FiscalPaymentLine
import com.lanlavo.fiscal.FiscalReceiptPrinter
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import java.math.BigDecimal
import java.math.RoundingMode

/** Центъра за построяване на фискален документ от редовете на поръчка. */
object FiscalSaleDocumentBuilder {

    /**
     * Sale line name used when the paid amount sits in a single group and VAT-group names are not
     * requested.
     */
    private const val FISCAL_SALE_NAME = "Плащане"

    /**
     * Every sale line has quantity one at scale 3, so a line's whole amount is carried in its unit
     * price.
     */
    private val ONE = BigDecimal.ONE.setScale(3, RoundingMode.HALF_UP)

    /**
     * Returns a document whose sale lines sum to the rounded paid amount. It throws
     * IllegalArgumentException if there are no rows and no positive settlement, or if an invoice
     * buyer is given without an invoice number.
     */
    fun build(
        config: FiscalDeviceConfig,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        vatIncluded: Boolean,
        paymentTypeId: Int = 1,
        paymentMethod: Int = 1,
        /** Номер на складов документ за текста на фискалния бон. */
        documentNumber: Int? = null,
        /**
         * Частично или извънредно плащане по документ: сума за устройството (редовете се делят пропорционално).
         */
        settlementAmount: Double? = null,
        partnerName: String? = null,
        invoiceBuyer: FiscalInvoiceBuyer? = null,
        invoiceNumber: String? = null,
        /** Детайл на артикулите на фискалния бон. */
        includeDetailOnFiscalReceipt: Boolean = true,
        /** Номер на фактура, по която се печата бонът (кратък текст с общо и платено). */
        fiscalBonInvoiceNumber: String? = null,
        /** Имена на редовете „Стоки по ДДС {код}“ вместо „Плащане“. */
        useStockVatGroupLineNames: Boolean = false,
        uniqueSaleNumber: String? = null,
        /** Общо задължение по документа преди това плащане. */
        unpaidDebtBeforePayment: Double? = null,
        /** Дата на документа за текста на бона. */
        documentDate: String? = null,
        /** Ширина от настройките на устройството. */
        devicePrintColumns: Int? = null,
    ): FiscalSaleDocument {
        // Empty rows are allowed only for a settlement above 0.0001, for example a payment against
        // a document with no loaded rows.
        if (rows.isEmpty() && (settlementAmount == null || !(settlementAmount > 0.0001))) {
            throw IllegalArgumentException("Няма редове за фискален бон.")
        }
        // Printing an invoice needs both a buyer that passes the printer's validation and a
        // non-blank invoice number.
        if (invoiceBuyer != null) {
            FiscalReceiptPrinter.validateInvoiceBuyer(invoiceBuyer)
            if (invoiceNumber.isNullOrBlank()) {
                throw IllegalArgumentException("Липсва номер на фактура за фискален печат.")
            }
        }

        // Text width for the free-text lines comes from the resolved column count, so detail lines
        // fit the device paper.
        val printColumns = config.resolvePrintColumns(devicePrintColumns)
        val detailLineWidth = FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(printColumns)
        val orderTotal = orderGrossTotal(rows, documentDiscountPercent, maxDiscountPercent, vatIncluded)
        val partial = settlementAmount != null
        // A negative settlement is clamped to 0, then rounded half-up to cents, for example 12.345
        // becomes 12.35.
        val settlementBd = settlementAmount
            ?.let { BigDecimal.valueOf(it.coerceAtLeast(0.0)).setScale(2, RoundingMode.HALF_UP) }
        // A settlement that was given but rounds to zero or less means nothing is paid now, and
        // the receipt is printed with a zero amount.
        val settlementAdjustOnly = partial && settlementBd != null && settlementBd <= BigDecimal.ZERO
        // The order total wins when it is positive; otherwise a positive settlement becomes the
        // sale total; otherwise the zero or negative order total is kept.
        val saleTotal = when {
            orderTotal > BigDecimal.ZERO -> orderTotal
            settlementBd != null && settlementBd > BigDecimal.ZERO -> settlementBd
            else -> orderTotal
        }
        // Платената сума: сумата по разплащането, ограничена до сумата на продажбата.
        val fiscalOpenAmount = when {
            // Adjust-only settlements print a zero paid amount.
            settlementAdjustOnly -> BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
            saleTotal <= BigDecimal.ZERO && settlementBd != null && settlementBd > BigDecimal.ZERO -> settlementBd
            // With a sale total of 100.00, a settlement of 150.00 pays 100.00 and one of 40.00
            // pays 40.00; with no settlement the full sale total is paid. The final clamp turns a
            // negative total into 0.
            settlementBd != null && settlementBd > BigDecimal.ZERO ->
                settlementBd.min(saleTotal).setScale(2, RoundingMode.HALF_UP)
            else -> saleTotal.setScale(2, RoundingMode.HALF_UP)
        }.coerceAtLeast(BigDecimal.ZERO)
        val documentTotalBd = saleTotal.setScale(2, RoundingMode.HALF_UP)
        // Whether the order itself has value; this decides between detailed text and compact or
        // empty text.
        val orderPositive = orderTotal > BigDecimal.ZERO
        val documentTotalDbl = documentTotalBd.toDouble().coerceAtLeast(0.0)

        // The branches are checked in order and the first match wins: invoice-based receipt, then
        // compact settlement text, then no text, then full item detail.
        val freeTextLines = when {
            // Receipt printed against an invoice: an invoice heading followed by the document
            // total and the amount paid now.
            !fiscalBonInvoiceNumber.isNullOrBlank() ->
                listOf(
                    "По фактура № ${FiscalInvoiceNumberParser.display(fiscalBonInvoiceNumber)}",
                    "",
                    OrderReceiptFormatter.fiscalSettlementTotalLine("Общо", documentTotalBd.toDouble().coerceAtLeast(0.0), detailLineWidth),
                    OrderReceiptFormatter.fiscalSettlementTotalLine("Платено", fiscalOpenAmount.toDouble().coerceAtLeast(0.0), detailLineWidth),
                )

            // A settlement without item detail prints only the document header and the total owed.
            partial && !includeDetailOnFiscalReceipt ->
                buildCompactSettlementFiscalLines(
                    documentNumber = documentNumber,
                    documentDate = documentDate,
                    lineWidth = detailLineWidth,
                    obligationAmount = documentTotalDbl,
                )

            // A settlement on an order with no positive value also gets the compact form, because
            // there are no item lines worth showing.
            partial && !orderPositive ->
                buildCompactSettlementFiscalLines(
                    documentNumber = documentNumber,
                    documentDate = documentDate,
                    lineWidth = detailLineWidth,
                    obligationAmount = documentTotalDbl,
                )

            // A full sale with detail switched off, or with a non-positive order total, prints no
            // free text.
            !includeDetailOnFiscalReceipt || !orderPositive -> emptyList()
            else -> buildDetailLines(
                rows = rows,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                documentNumber = documentNumber,
                documentDate = documentDate,
                lineWidth = detailLineWidth,
                vatIncluded = vatIncluded,
                paidAmount = fiscalOpenAmount.toDouble(),
                documentTotal = documentTotalDbl,
                invoiceNumber = invoiceNumber,
                unpaidDebtBeforePayment = unpaidDebtBeforePayment,
                isSettlementReceipt = partial,
            )
        }

        // Splits the paid amount across VAT groups. saleTotal is the base of the ratio, so a
        // partial payment is spread in the same proportions as the order.
        val lines = fiscalLinesForPaidAmount(
            rows = rows,
            documentDiscountPercent = documentDiscountPercent,
            maxDiscountPercent = maxDiscountPercent,
            vatIncluded = vatIncluded,
            paidAmount = fiscalOpenAmount,
            documentTotal = saleTotal,
            useStockVatGroupLineNames = useStockVatGroupLineNames,
        )
        if (lines.isEmpty()) {
            throw IllegalArgumentException(
                "Липсва сума за фискален бон. Проверете редовете или сумата на разплащането."
            )
        }

        // The device payment kind is resolved from both the payment type and the payment method.
        val paymentKind = FiscalPaymentKindResolver.resolve(paymentTypeId, paymentMethod)
        // With quantity 1 this is the sum of the unit prices. Because the last group takes the
        // rounding remainder, this sum normally equals the paid amount exactly.
        val paidSum = lines.fold(BigDecimal.ZERO) { acc, line ->
            acc.add(line.unitPrice * line.quantity)
        }.setScale(2, RoundingMode.HALF_UP)
        val payments = listOf(
            FiscalPaymentLine(paymentKind, paidSum),
        )
        // Blank unique sale numbers and invoice numbers become null; the invoice number is
        // reformatted for display.
        return FiscalSaleDocument(
            lines = lines,
            payments = payments,
            operatorNumber = config.operatorNumber,
            operatorPassword = config.operatorPassword,
            tillNumber = FiscalConstants.TILL_NUMBER,
            uniqueSaleNumber = uniqueSaleNumber?.trim()?.takeIf { it.isNotEmpty() },
            detailTextLines = freeTextLines,
            printColumns = printColumns,
            paperWidthMm = config.paperWidthMm,
            invoiceBuyer = invoiceBuyer,
            invoiceNumber = invoiceNumber?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { FiscalInvoiceNumberParser.display(it) },
        )
    }

    /**
     * Optional document header followed by a blank line, then one total line. Trailing spaces are
     * trimmed from every line.
     */
    private fun buildCompactSettlementFiscalLines(
        documentNumber: Int?,
        documentDate: String?,
        lineWidth: Int,
        obligationAmount: Double,
    ): List<String> = buildList {
        val header = OrderReceiptFormatter.formatFiscalDocumentHeaderLine(documentNumber, documentDate)
        if (header != null) {
            add(header)
            add("")
        }
        add(OrderReceiptFormatter.fiscalSettlementTotalLine("Общо", obligationAmount.coerceAtLeast(0.0), lineWidth))
    }.map { it.trimEnd() }

    /**
     * An optional invoice heading with a blank separator, followed by the item lines from the
     * receipt formatter. Paid amount, total and earlier debt are passed on so the formatter can
     * show settlement figures.
     */
    private fun buildDetailLines(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        documentNumber: Int?,
        documentDate: String?,
        lineWidth: Int,
        vatIncluded: Boolean,
        paidAmount: Double,
        documentTotal: Double,
        invoiceNumber: String?,
        unpaidDebtBeforePayment: Double? = null,
        isSettlementReceipt: Boolean = false,
    ): List<String> = buildList {
        invoiceNumber?.trim()?.takeIf { it.isNotEmpty() }?.let { num ->
            add("ФАКТУРА № $num")
            add("")
        }
        addAll(
            OrderReceiptFormatter.buildFiscalFreeTextLines(
                rows = rows,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                documentNumber = documentNumber,
                lineWidth = lineWidth,
                vatIncluded = vatIncluded,
                paidAmount = paidAmount,
                documentTotal = documentTotal,
                unpaidDebtBeforePayment = unpaidDebtBeforePayment,
                isSettlementReceipt = isSettlementReceipt,
                documentDate = documentDate,
            ),
        )
    }

    /**
     * Разпределя платената сума пропорционално по ДДС групи;
     * последната група поема разликата от закръгляването.
     */
    private fun fiscalLinesForPaidAmount(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        vatIncluded: Boolean,
        paidAmount: BigDecimal,
        documentTotal: BigDecimal,
        useStockVatGroupLineNames: Boolean,
    ): List<FiscalSaleLine> {
        // Gross amount of one VAT group, summed over all rows in that group.
        data class GroupShare(val vatGroup: String, val gross: BigDecimal)

        // The map keeps groups in order of first appearance. That order decides which group is
        // used as the fallback and which group absorbs the rounding remainder.
        val shares = linkedMapOf<String, BigDecimal>()
        rows.forEach { row ->
            val group = FiscalVatGroupResolver.forOrderRow(row)
            val gross = lineGrossTotal(row, documentDiscountPercent, maxDiscountPercent, vatIncluded)
            shares[group] = (shares[group] ?: BigDecimal.ZERO).add(gross)
        }
        val groupShares = shares.map { (vatGroup, gross) -> GroupShare(vatGroup, gross) }

        // Nothing paid: a single zero-priced line in the first group, or in group "Б" when there
        // are no rows.
        if (paidAmount <= BigDecimal.ZERO) {
            val group = groupShares.firstOrNull()?.vatGroup ?: "Б"
            return listOf(
                FiscalSaleLine(
                    name = fiscalLineName(group, multiGroup = false, useStockVatGroupLineNames = useStockVatGroupLineNames),
                    unitPrice = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP),
                    quantity = ONE,
                    vatGroup = group,
                ),
            )
        }

        // No rows but a positive payment, as in a settlement without loaded rows: the whole amount
        // goes to group "Б".
        if (groupShares.isEmpty()) {
            val name = fiscalLineName("Б", multiGroup = false, useStockVatGroupLineNames = useStockVatGroupLineNames)
            return listOf(
                FiscalSaleLine(
                    name = name,
                    unitPrice = paidAmount,
                    quantity = ONE,
                    vatGroup = "Б",
                ),
            )
        }

        // A non-positive total cannot serve as a ratio base, so the whole paid amount goes to the
        // first group.
        if (documentTotal <= BigDecimal.ZERO) {
            val group = groupShares.first().vatGroup
            return listOf(
                FiscalSaleLine(
                    name = fiscalLineName(
                        group,
                        multiGroup = false,
                        useStockVatGroupLineNames = useStockVatGroupLineNames,
                    ),
                    unitPrice = paidAmount,
                    quantity = ONE,
                    vatGroup = group,
                ),
            )
        }

        // Each group gets paid × (group gross ÷ total), with the ratio kept to 8 decimals.
        // Example: three groups of 1.00 each, total 3.00, paid 10.00; each ratio is 0.33333333,
        // giving 3.33 per group. Groups that round to zero or less, such as return rows, are
        // dropped.
        val allocations = groupShares.map { share ->
            val ratio = share.gross.divide(documentTotal, 8, RoundingMode.HALF_UP)
            val unitPrice = paidAmount.multiply(ratio).setScale(2, RoundingMode.HALF_UP)
            share.vatGroup to unitPrice
        }.filter { (_, unitPrice) -> unitPrice > BigDecimal.ZERO }

        // If every group was dropped, the whole paid amount is put on the first group rather than
        // printing nothing.
        if (allocations.isEmpty()) {
            val group = groupShares.first().vatGroup
            return listOf(
                FiscalSaleLine(
                    name = fiscalLineName(
                        group,
                        multiGroup = false,
                        useStockVatGroupLineNames = useStockVatGroupLineNames,
                    ),
                    unitPrice = paidAmount,
                    quantity = ONE,
                    vatGroup = group,
                ),
            )
        }

        // All groups except the last keep their rounded share, and the last group takes the
        // remainder. In the example above the last group gets 10.00 − 6.66 = 3.34, so the lines
        // sum to exactly 10.00.
        val adjusted = allocations.take(allocations.size - 1).toMutableList()
        val allocatedSum = adjusted.fold(BigDecimal.ZERO) { acc, (_, unitPrice) -> acc.add(unitPrice) }
        val lastGroup = allocations.last().first
        val lastUnitPrice = paidAmount.subtract(allocatedSum).setScale(2, RoundingMode.HALF_UP)
        // A single group receives the paid amount unchanged, with no subtraction.
        adjusted.add(lastGroup to if (allocations.size == 1) paidAmount else lastUnitPrice)

        // Group-specific names are only needed when the receipt shows more than one group line.
        val multiGroup = adjusted.size > 1
        return adjusted.map { (vatGroup, unitPrice) ->
            FiscalSaleLine(
                name = fiscalLineName(
                    vatGroup,
                    multiGroup = multiGroup,
                    useStockVatGroupLineNames = useStockVatGroupLineNames,
                ),
                unitPrice = unitPrice,
                quantity = ONE,
                vatGroup = vatGroup,
            )
        }
    }

    /**
     * Returns the VAT-group name when it is requested or when several groups are printed;
     * otherwise the generic sale name.
     */
    private fun fiscalLineName(
        vatGroup: String,
        multiGroup: Boolean,
        useStockVatGroupLineNames: Boolean,
    ): String {
        return if (useStockVatGroupLineNames) {
            "Стоки по ДДС $vatGroup"
        } else if (multiGroup) {
            "Стоки по ДДС $vatGroup"
        } else {
            FISCAL_SALE_NAME
        }
    }

    /**
     * Each line's gross amount is rounded to cents on its own. Group sums can therefore differ by
     * a cent from orderGrossTotal, which rounds once; the last-group remainder in the split
     * absorbs that difference.
     */
    private fun lineGrossTotal(
        row: OrderRow,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        vatIncluded: Boolean,
    ): BigDecimal {
        // The document discount always applies (last argument true); VAT is added on top only
        // when prices exclude it.
        val net = OrdersViewModel.lineNetTotal(row, documentDiscountPercent, maxDiscountPercent, true)
        val gross = if (vatIncluded) {
            net
        } else {
            net + OrdersViewModel.lineVatFromNet(row, documentDiscountPercent, maxDiscountPercent, true)
        }
        return BigDecimal.valueOf(gross).setScale(2, RoundingMode.HALF_UP)
    }

    /**
     * Rounds the whole order's gross once, at cent scale. This is used as the sale total and as
     * the ratio base for the per-group split.
     */
    private fun orderGrossTotal(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        vatIncluded: Boolean,
    ): BigDecimal {
        // The document discount is always applied here, matching lineGrossTotal, so the group sums
        // and the order total use the same discount rules.
        val net = OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent, true)
        val gross = if (vatIncluded) {
            net
        } else {
            net + OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent, true)
        }
        return BigDecimal.valueOf(gross).setScale(2, RoundingMode.HALF_UP)
    }
}
