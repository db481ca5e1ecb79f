package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fiscal.FiscalFreeTextFormatter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object OrderReceiptFormatter {

    /** Редовете на разписка за разплащане (обикновен текст, без ESC/POS командни байтове). */
    fun buildSettlementReceiptPlainTextLines(
        registration: RegistrationDTO?,
        objectDisplayName: String?,
        partnerName: String?,
        paymentTypeName: String?,
        docs: List<SettlementReceiptDocLine>,
        userName: String,
        paperWidthMm: Int,
        forFiscalDevice: Boolean,
        fiscalPrintColumns: Int?,
        printedAt: LocalDateTime?,
        totals: SettlementReceiptTotals,
    ): List<String> {
        // On a fiscal device the usable width comes from the device's print columns when they are
        // known. Otherwise the paper width picks the 56 or 79 column profile, where anything under
        // 79 mm counts as 56. Ordinary printers derive the width from the millimetre width.
        val cols = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        val layout = LineLayout(cols)
        val out = mutableListOf<String>()
        if (registration != null) {
            // The "2" registration fields come first when present, with the plain ones as
            // fallback. Long values are split to the width and each piece is centred on its own.
            prefer2(registration.company2, registration.company)?.let { s ->
                for (c in layout.chunkToWidth(s)) out.add(layout.centerInFullWidth(c))
            }
            prefer2(registration.city2, registration.city)?.let { s ->
                for (c in layout.chunkToWidth(s)) out.add(layout.centerInFullWidth(c))
            }
        }
        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            for (c in layout.chunkToWidth(s)) out.add(layout.centerInFullWidth(c))
        }
        // The title, total label and total amount all come from the document list, so they change
        // with what is being settled.
        val amounts = SettlementReceiptAmounts.from(docs)
        out.add(layout.centerInFullWidth(amounts.title))
        out.add("")
        out.addAll(layout.wrapName("Партньор: ", partnerName ?: ""))
        out.add(layout.fillLine('-'))
        for (line in docs) {
            out.addAll(layout.wrapName("", settlementReceiptDocLineText(line)))
        }
        out.add(layout.fillLine('-'))
        out.add(
            layout.labelValueLine(
                amounts.totalLabel,
                fmtMoney(amounts.totalAmount),
                if (forFiscalDevice) 2 else 0,
            )
        )
        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            out.add(layout.labelValueLine("Плащане:", s, if (forFiscalDevice) 2 else 0))
        }
        totals.partnerBalanceAfter?.let { balance ->
            out.add(
                layout.labelValueLine(
                    "Общо задължение след този документ:",
                    fmtSignedMoney(balance),
                    if (forFiscalDevice) 2 else 0,
                )
            )
        }
        out.add("")
        out.add("Оператор: " + userName.trim().ifEmpty { "—" })
        out.add("")
        out.add(layout.signatureLine("Получил: "))
        out.add("")
        // With no print time given, the current local time is used.
        val time = printedAt ?: LocalDateTime.now()
        out.add(
            layout.centerInFullWidth(
                "---  " + time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) +
                    "    " + time.format(DateTimeFormatter.ofPattern("HH:mm")) + "  ---"
            )
        )
        return out
    }

    /** Редовете на фактура (обикновен текст за принтер или касов апарат). */
    fun buildInvoicePlainTextLines(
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
        pricesAlreadyDiscounted: Boolean = true,
        objectDisplayName: String? = null,
        invoiceNumberText: String,
        paymentTypeName: String? = null,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        invoiceCopyLabel: String = "Оригинал",
        invoiceDate: LocalDate? = null,
        forFiscalDevice: Boolean = false,
        fiscalPrintColumns: Int? = null,
    ): List<String> {
        val cols = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        val layout = LineLayout(cols)
        val writer = TextLineWriter(layout, forFiscalDevice)
        // With no invoice date given, today is printed as the tax event date.
        val date = invoiceDate ?: LocalDate.now()
        val valueCols = if (forFiscalDevice) 2 else 0

        if (registration != null) {
            listOfNotNull(
                prefer2(registration.company2, registration.company),
                registration.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЕИК: $it" },
                registration.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЗДДС No: $it" },
                prefer2(registration.city2, registration.city)?.let { "Град: $it" },
                prefer2(registration.address2, registration.address)?.let { "Адрес: $it" },
                prefer2(registration.mol2, registration.mol)?.let { "МОЛ: $it" },
            ).forEach { writer.writeCentered(it) }
        }
        writer.blank()
        writer.writeCentered("Ф А К Т У Р А")
        // A blank copy label leaves the line out altogether rather than printing an empty centred
        // line.
        if (invoiceCopyLabel.isNotBlank()) {
            writer.writeCentered(invoiceCopyLabel)
        }
        writer.writeCentered("No: $invoiceNumberText")
        writer.writeCentered("Дата на дан. съб: " + fmtInvoiceDate(date))
        writer.blank()
        writer.writeLeft("Клиент: ", partnerCompanyName)
        writer.writeLeft("ЕИК: ", partnerBulstat)
        writer.writeLeft("ЗДДС No: ", partnerTaxNo)
        writer.writeLeft("Град: ", partnerCity)
        writer.writeLeft("Адрес: ", partnerAddress)
        writer.writeLeft("МОЛ: ", partnerMol)
        writer.blank()

        // The first separator goes out only before the first row, so an empty row list prints no
        // item block. After that, every row closes with its own separator.
        rows.forEachIndexed { index, row ->
            if (index == 0) {
                writer.write(layout.fillLine('-'))
            }
            for (s in layout.wrapName("", invoiceItemPrintName(row))) {
                writer.write(s)
            }
            if (receiptAttrPresent(row.lot)) {
                writer.write("Партида: " + row.lot.trim())
            }
            formatReceiptDateLine(row.lotEndDate)?.let { writer.write("Годно до: $it") }
            formatReceiptDateLine(row.lotProductionDate)?.let { writer.write("Произведено на: $it") }
            if (receiptAttrPresent(row.lotSerialNo)) {
                // The `!!` is reached only when receiptAttrPresent has returned true for the same
                // value.
                writer.write("Сериен No: " + row.lotSerialNo!!.trim())
            }
            if (receiptAttrPresent(row.storageLocation)) {
                writer.write("Локация: " + row.storageLocation!!.trim())
            }
            // When prices already include the discount, only the row's own percent (clamped to
            // 0..100) is shown. Otherwise the document and line percents are combined under the
            // maximum allowed.
            val eff = if (pricesAlreadyDiscounted) {
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            } else {
                OrdersViewModel.effectiveDiscountPercent(
                    documentDiscountPercent,
                    row.lineDiscountPercent,
                    maxDiscountPercent,
                )
            }
            // Anything at or below 0.0001% counts as no discount, which keeps floating-point noise
            // from printing a discount line.
            val hasDiscount = eff > 0.0001
            // Row money is recalculated here and again in the VAT loop with the same arguments, so
            // the printed lines and the totals come out of the same calculation.
            val money = rowMoneyExVat(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
            if (hasDiscount) {
                val unit = money.unit
                // Цена преди отстъпката, изчислена обратно от единичната цена.
                val original = if (eff < 99.999) unit / (1.0 - eff / 100.0) else Double.NaN
                // The original price is printed only if it is finite and really differs from the
                // unit price, so a discount that rounds to nothing adds no line.
                if (original.isFinite() && abs(original - unit) > 0.0001) {
                    writer.write(
                        layout.rightAlignOriginalEnDashPercent(
                            fmtMoney(original),
                            fmtDiscountPercentForPrint(eff),
                            if (forFiscalDevice) 1 else 0,
                        )
                    )
                }
            }
            writer.write(
                layout.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(money.unit),
                    fmtMoney(money.lineTotal),
                    false,
                    if (forFiscalDevice) 1 else 0,
                )
            )
            writer.write(layout.fillLine('-'))
        }

        // ДДС, натрупано по ставки (в реда на първата поява).
        val vatByRate = LinkedHashMap<Double, Double>()
        var taxBase = 0.0
        for (row in rows) {
            val money = rowMoneyExVat(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
            val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
            taxBase += money.lineTotal
            if (rate > 0.0001) {
                vatByRate[rate] = (vatByRate[rate] ?: 0.0) + money.lineTotal * rate / 100.0
            }
        }
        writer.write(layout.labelValueLine("Данъчна основа:", fmtMoney(taxBase), valueCols))
        val vatTotal = vatByRate.values.sum()
        // With zero or one rate a single "ДДС" line is printed (0.00 when no row carries VAT).
        // With several rates each gets its own line, highest rate first.
        if (vatByRate.size <= 1) {
            writer.write(layout.labelValueLine("ДДС:", fmtMoney(vatTotal), valueCols))
        } else {
            for (rate in vatByRate.keys.sortedDescending()) {
                val amount = vatByRate[rate] ?: 0.0
                // Whole rates print without decimals, so 20.0 appears as "20%". Fractional rates
                // go through the quantity formatter.
                val rateText = if (rate % 1.0 == 0.0) rate.toInt().toString() else fmtQty(rate)
                writer.write(layout.labelValueLine("ДДС $rateText%:", fmtMoney(amount), valueCols))
            }
        }
        writer.write(layout.fillLine('-'))
        // The grand total is the tax base plus the sum of the per-rate VAT amounts, so it always
        // matches the printed lines above it.
        writer.write(layout.labelValueLine("Общо:", fmtMoney(taxBase + vatTotal), valueCols))
        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            writer.blank()
            writer.write("Тип плащане: $s")
        }
        writer.blank()
        writer.write("Получил: ..................")
        writer.blank()
        // An empty or blank user name prints as "—" so the signer line is never left empty.
        val signer = userName.trim().ifEmpty { "—" }
        writer.write("Съставил: ..............")
        writer.write(formatSignerNameLine(layout.width, signer))
        return writer.lines
    }
}
