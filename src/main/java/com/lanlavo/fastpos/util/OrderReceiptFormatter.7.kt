package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fiscal.FiscalFreeTextFormatter
import java.time.LocalDate
import kotlin.math.abs

object OrderReceiptFormatter {

    /**
     * Кредитно известие – текстови редове за печат: фирма, заглавие, клиент, артикули, обобщение и подписи.
     */
    fun buildCreditNotePlainTextLines(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        paperWidthMm: Int,
        vatIncluded: Boolean,
        pricesAlreadyDiscounted: Boolean = false,
        // Data for the credit note itself.
        creditNoteNumber: String,
        relatedInvoiceNumber: String,
        relatedInvoiceDate: LocalDate,
        creditNoteDate: LocalDate,
        paymentTypeName: String? = null,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        copyLabel: String = "ОРИГИНАЛ",
        // When true, the text columns and right padding follow the fiscal printer.
        forFiscalDevice: Boolean = false,
        fiscalPrintColumns: Int? = null,
    ): List<String> {
        // The column count comes from the fiscal printer's own column count when known, otherwise
        // from the paper width, where anything under 79 mm is treated as 56 mm.
        val W = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        val width = LineLayout(W)
        val lines = TextLineWriter(width, forFiscalDevice)

        // 1) Блок: фирма
        if (registration != null) {
            // For each registration field the value ending in 2 is passed first to prefer2; empty
            // bulstat and tax numbers become null and are then skipped.
            val regCompany = prefer2(registration.company2, registration.company)
            val regBulstat = registration.bulstat?.trim().takeIf { !it.isNullOrEmpty() }
            val regTaxNo = registration.taxNo?.trim().takeIf { !it.isNullOrEmpty() }
            val regCity = prefer2(registration.city2, registration.city)
            val regAddress = prefer2(registration.address2, registration.address)
            val regMol = prefer2(registration.mol2, registration.mol)
            listOf(
                regCompany,
                regBulstat?.let { "ЕИК: $it" },
                regTaxNo?.let { "ЗДДС No: $it" },
                regCity?.let { "Град: $it" },
                regAddress?.let { "Адрес: $it" },
                regMol?.let { "МОЛ: $it" },
            ).filterNotNull().forEach { lines.writeCentered(it) }
        }

        lines.blank()
        lines.writeCentered("КРЕДИТНО ИЗВЕСТИЕ")
        if (copyLabel.isNotBlank()) {
            lines.writeCentered(copyLabel)
        }
        lines.writeCentered("No: $creditNoteNumber")
        lines.writeCentered("дата на дан. съб: ${fmtInvoiceDate(creditNoteDate)}")
        lines.writeCentered("към Фактура No: $relatedInvoiceNumber")
        lines.writeCentered("от ${fmtInvoiceDate(relatedInvoiceDate)}")
        lines.blank()

        // 2) Блок: клиент
        lines.writeLeft("Клиент: ", partnerCompanyName)
        lines.writeLeft("ЕИК: ", partnerBulstat)
        lines.writeLeft("ЗДДС No: ", partnerTaxNo)
        lines.writeLeft("Град: ", partnerCity)
        lines.writeLeft("Адрес: ", partnerAddress)
        lines.writeLeft("МОЛ: ", partnerMol)
        lines.blank()

        // 3) Артикули
        rows.forEachIndexed { idx, row ->
            if (idx == 0) lines.write(width.fillLine('-'))
            width.wrapName("", itemPrintName(row.item)).forEach { lines.write(it) }
            // Row money is computed without VAT, so unit and line total on the credit note are net
            // amounts even when sale prices include VAT.
            val rm = rowMoneyExVat(
                row,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                pricesAlreadyDiscounted = pricesAlreadyDiscounted,
                salePricesIncludeVat = vatIncluded,
            )
            val detail = width.rightAlignDetail(
                fmtQty(row.quantity),
                measureLabel(row.item),
                fmtMoney(rm.unit),
                fmtMoney(rm.lineTotal),
                useDashBetweenQtyAndClassId = !forFiscalDevice,
                rightPadding = if (forFiscalDevice) 1 else 0,
            )
            lines.write(detail)
            lines.write(width.fillLine('-'))
        }

        // 4) Обобщение: основа, ДДС и общо.
        val vatByRate = mutableMapOf<Double, Double>()
        var taxableTotal = 0.0
        // The row money is computed a second time here for the summary. It must use the same
        // arguments as the item loop, or the totals will not match the printed lines.
        rows.forEach { row ->
            val rm = rowMoneyExVat(
                row,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                pricesAlreadyDiscounted = pricesAlreadyDiscounted,
                salePricesIncludeVat = vatIncluded,
            )
            // The rate is clamped to 0..100 so a bad rate cannot produce negative VAT or VAT
            // larger than the base.
            val r = row.vatRatePercent.coerceIn(0.0, 100.0)
            taxableTotal += rm.lineTotal
            // VAT is grouped by rate and only rates above 0.0001 get an entry, so zero-rated lines
            // add to the taxable base but never create a VAT bucket. Example: 100.00 at 20% plus
            // 50.00 at 9% gives 20.00 + 4.50 VAT.
            if (r > 0.0001) vatByRate[r] = (vatByRate[r] ?: 0.0) + rm.lineTotal * r / 100.0
        }
        val vatTotalAll = vatByRate.values.sum()
        val grandTotal = taxableTotal + vatTotalAll
        // On a fiscal device the summary values get 2 columns of right padding and item details
        // get 1, to keep them away from the device's right edge.
        val rpad = if (forFiscalDevice) 2 else 0
        lines.write(width.labelValueLine("Данъчна основа:", fmtMoney(taxableTotal), rightPadding = rpad))
        lines.write(width.labelValueLine("ДДС:", fmtMoney(vatTotalAll), rightPadding = rpad))
        lines.write(width.fillLine('-'))
        lines.write(width.labelValueLine("Общо:", fmtMoney(grandTotal), rightPadding = rpad))
        // isNullOrBlank already rejects blank text; the trimmed value is what gets printed.
        if (!paymentTypeName.isNullOrBlank() && paymentTypeName.trim().isNotEmpty()) {
            lines.blank()
            lines.write("Тип плащане: ${paymentTypeName.trim()}")
        }

        // 5) Подписи
        lines.blank()
        lines.write("Получил: ..................")
        lines.blank()
        // An empty user name is replaced with a dash, so the signer line is never blank.
        val creator = userName.trim().ifEmpty { "—" }
        lines.write("Съставил: ..............")
        lines.write(formatSignerNameLine(width.width, creator))
        return lines.lines
    }

    /**
     * Касови бонове на ДУ: само артикули + обобщение.
     * При [pricesAlreadyDiscounted] редовете и [paidAmount]/[documentTotal] са вече след отстъпка – без отстъпка от документа или реда.
     * При [isSettlementReceipt] — само артикулите и ред „Общо“ с [documentTotal] (без ДДС таблица / остатъци).
     */
    fun buildFiscalFreeTextLines(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        documentNumber: Int?,
        lineWidth: Int = 42,
        vatIncluded: Boolean = true,
        paidAmount: Double,
        documentTotal: Double,
        unpaidDebtBeforePayment: Double? = null,
        pricesAlreadyDiscounted: Boolean = false,
        isSettlementReceipt: Boolean = false,
        documentDate: String? = null,
    ): List<String> {
        val width = LineLayout(lineWidth)
        val lines = mutableListOf<String>()
        formatFiscalDocumentHeaderLine(documentNumber, documentDate)?.let { headerTxt ->
            lines.add(width.centerInFullWidth(headerTxt))
            lines.add("")
        }

        rows.forEachIndexed { idx, row ->
            if (idx == 0) lines.add(width.fillLine('-'))
            width.wrapName("", fiscalItemPrintName(row)).forEach { lines.add(it) }
            appendOrderRowLotLines(lines, row)
            val eff = if (pricesAlreadyDiscounted) {
                // With pre-discounted prices only the line discount is used, clamped to 0..100;
                // the document discount is already part of priceOut.
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            } else {
                OrdersViewModel.effectiveDiscountPercent(
                    documentDiscountPercent,
                    row.lineDiscountPercent,
                    maxDiscountPercent,
                )
            }
            val hasDisc = eff > 0.0001
            // With pre-discounted prices, priceOut is already the net unit and is printed as-is;
            // the discount percent is used only to show the original price line.
            val rm = if (pricesAlreadyDiscounted) {
                RowMoney(row.priceOut, row.quantity * row.priceOut)
            } else {
                val unit = if (hasDisc) row.priceOut * (1.0 - eff / 100.0) else row.priceOut
                RowMoney(unit, row.quantity * unit)
            }
            if (hasDisc) {
                val fullUnit = if (pricesAlreadyDiscounted) {
                    rm.unit / (1.0 - eff / 100.0)
                } else {
                    row.priceOut
                }
                // When prices are already discounted, the full price is rebuilt by dividing by (1
                // - eff/100); at 100% discount this is a division by zero, so the isFinite check
                // drops the original-price line. Example: unit 8.00 at 20% gives a full unit of
                // 10.00.
                if (fullUnit.isFinite() && abs(fullUnit - rm.unit) > 0.0001) {
                    lines.add(
                        width.rightAlignOriginalEnDashPercent(
                            fmtMoney(fullUnit),
                            fmtDiscountPercentForPrint(eff),
                            rightPadding = 1,
                        ),
                    )
                }
            }
            lines.add(
                width.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(rm.unit),
                    fmtMoney(rm.lineTotal),
                    useDashBetweenQtyAndClassId = false,
                    rightPadding = 1,
                ),
            )
            lines.add(width.fillLine('-'))
        }

        // A settlement receipt ends after the items with one "Общо" line, clamped so it is never
        // negative; no VAT, paid or remainder lines follow.
        if (isSettlementReceipt) {
            lines.add(fiscalSettlementTotalLine("Общо", documentTotal.coerceAtLeast(0.0), lineWidth))
            // Every return trims trailing spaces, so padding from centering and alignment never
            // reaches the device.
            return lines.map { it.trimEnd() }
        }

        val unpaid = unpaidDebtBeforePayment?.coerceAtLeast(0.0)
        // An unpaid debt replaces the totals block: only the debt, the amount paid against it and
        // the remainder are printed, and the method returns before the document totals.
        if (unpaid != null && unpaid > 0.0001) {
            lines.add(compactMoneyLine("Неплатено задължение", unpaid, lineWidth))
            val paidNow = paidAmount.coerceAtMost(unpaid)
            val remaining = (unpaid - paidNow).coerceAtLeast(0.0)
            lines.add(compactMoneyLine("Платено", paidNow, lineWidth))
            if (remaining > 0.009) {
                lines.add(compactMoneyLine("Остава", remaining, lineWidth))
            }
            return lines.map { it.trimEnd() }
        }

        if (vatIncluded) {
            lines.add(compactMoneyLine("Общо", documentTotal, lineWidth))
        } else {
            // Without VAT included, net and VAT are derived from the rows. Pre-discounted rows are
            // summed directly, and the rest go through the view model, which applies the document
            // and line discounts.
            val net = if (pricesAlreadyDiscounted) {
                rows.sumOf { it.quantity * it.priceOut }
            } else {
                OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            val vat = if (pricesAlreadyDiscounted) {
                rows.sumOf { row ->
                    val r = row.vatRatePercent.coerceIn(0.0, 100.0)
                    row.quantity * row.priceOut * (r / 100.0)
                }
            } else {
                OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            lines.add(compactMoneyLine("Без ДДС", net, lineWidth))
            lines.add(compactMoneyLine("ДДС", vat, lineWidth))
            lines.add(compactMoneyLine("Общо", net + vat, lineWidth))
        }

        // Paid is capped at the document total and the remainder floored at zero, so an
        // overpayment prints as fully paid with no negative "Остава" line.
        val paidNow = paidAmount.coerceAtMost(documentTotal)
        val remaining = (documentTotal - paidNow).coerceAtLeast(0.0)
        lines.add(compactMoneyLine("Платено", paidNow, lineWidth))
        // The 0.009 threshold hides a remainder below one stotinka that floating-point rounding
        // leaves behind.
        if (remaining > 0.009) {
            lines.add(compactMoneyLine("Остава", remaining, lineWidth))
        }
        return lines.map { it.trimEnd() }
    }

    private fun compactMoneyLine(label: String, amount: Double, lineWidth: Int): String {
        val line = "$label: ${fmtMoney(amount)}"
        // Lines longer than lineWidth are cut, not wrapped, so a long amount may lose its last
        // characters.
        return if (line.length <= lineWidth) line else line.take(lineWidth)
    }

    /** Двуколонен ред „етикет: сума“ за ширина [lineWidth]. */
    fun fiscalSettlementTotalLine(label: String, amount: Double, lineWidth: Int): String =
        LineLayout(lineWidth).labelValueLine("$label:", fmtMoney(amount), 2, 2)
}
