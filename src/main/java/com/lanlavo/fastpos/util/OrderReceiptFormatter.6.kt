package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fiscal.FiscalFreeTextFormatter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object OrderReceiptFormatter {

    // Builds the plain-text receipt lines for a trade document: the company header, the partner
    // block, the item rows with their discounts and dates, the totals, and the operator line.
    fun buildTradeDocumentPlainTextLines(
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
        documentNumber: Int? = null,
        paymentTypeName: String? = null,
        copyLabel: String = "Оригинал",
        forFiscalDevice: Boolean = true,
        fiscalPrintColumns: Int? = null,
        unpaidAfterSettlement: Double? = null,
    ): List<String> {
        // Fiscal devices reserve part of each print line, so their inner text width comes from the
        // device's column count; without one, papers under 79 mm are treated as 56 mm.
        val columns = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        val layout = LineLayout(columns)
        val writer = TextLineWriter(layout, forFiscalDevice)
        // Totals are indented on fiscal devices.
        val totalsIndent = if (forFiscalDevice) 2 else 0

        // Each header field prefers its "2" variant and is skipped when blank, so a partly filled
        // registration prints only the lines it has.
        registration?.let { reg ->
            listOfNotNull(
                prefer2(reg.company2, reg.company),
                reg.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЕИК: $it" },
                reg.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "ЗДДС No: $it" },
                prefer2(reg.city2, reg.city)?.let { "Град: $it" },
                prefer2(reg.address2, reg.address)?.let { "Адрес: $it" },
                prefer2(reg.mol2, reg.mol)?.let { "МОЛ: $it" },
            ).forEach { writer.writeCentered(it) }
        }

        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            for (line in layout.chunkToWidth(name)) {
                writer.writeCentered(line)
            }
        }

        writer.blank()
        writer.writeCentered("ТЪРГОВСКИ ДОКУМЕНТ")
        val subtitle = "за продажба на стоки"
        if (subtitle.isNotBlank()) {
            for (line in layout.chunkToWidth(subtitle)) {
                writer.writeCentered(line)
            }
        }
        if (copyLabel.isNotBlank()) {
            writer.writeCentered(copyLabel)
        }
        val dash = "—"
        // A missing, zero or negative document number prints a dash so the header keeps its shape.
        writer.writeCentered(documentNumber?.takeIf { it > 0 }?.let { "Документ No: $it" } ?: dash)
        writer.blank()
        writer.writeLeft("Клиент: ", partnerCompanyName)
        writer.writeLeft("Булстат: ", partnerBulstat)
        writer.writeLeft("Град: ", partnerCity)
        writer.writeLeft("Адрес: ", partnerAddress)
        writer.blank()

        // The dashed separator goes above the first item only; every item ends with its own
        // separator, so an empty order prints no item block.
        rows.forEachIndexed { index, row ->
            if (index == 0) {
                writer.write(layout.fillLine('-'))
            }
            for (line in layout.wrapName("${index + 1}. ", itemPrintName(row.item))) {
                writer.write(line)
            }
            if (receiptAttrPresent(row.lot)) {
                writer.write("Партида: " + row.lot.trim())
            }
            formatReceiptDateLine(row.lotEndDate)?.let { writer.write("Годно до: $it") }
            formatReceiptDateLine(row.lotProductionDate)?.let { writer.write("Произведено на: $it") }
            if (receiptAttrPresent(row.lotSerialNo)) {
                // The non-null assertion depends on receiptAttrPresent returning false for null.
                writer.write("Сериен No: " + row.lotSerialNo!!.trim())
            }
            if (receiptAttrPresent(row.storageLocation)) {
                writer.write("Локация: " + row.storageLocation!!.trim())
            }

            val effectiveDiscount = if (pricesAlreadyDiscounted) {
                // With stored prices already discounted, only the line discount is shown, clamped
                // to 0–100 so a bad value cannot print a negative or over-full percentage.
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            } else {
                OrdersViewModel.effectiveDiscountPercent(
                    documentDiscountPercent,
                    row.lineDiscountPercent,
                    maxDiscountPercent,
                )
            }
            // Discounts at or below 0.0001% count as none, so floating-point leftovers print no
            // discount line.
            val hasDiscount = effectiveDiscount > 0.0001
            val money = rowMoneyAfterDiscount(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted)
            if (hasDiscount) {
                val unit = money.unit
                // Recover the undiscounted price when the stored price already has the discount applied.
                val original = if (pricesAlreadyDiscounted) {
                    // With prices already discounted, the list price is rebuilt by dividing out
                    // the discount, e.g. 8.00 at 20% gives 8.00 / 0.8 = 10.00. At 99.999% or more
                    // the divisor nears zero, so NaN is used and the isFinite check below drops
                    // the original-price line.
                    if (effectiveDiscount < 99.999) unit / (1.0 - effectiveDiscount / 100.0) else Double.NaN
                } else {
                    row.priceOut
                }
                // The original-price line is printed only when it differs from the charged unit
                // price by more than a hundredth of a cent, so rounding noise never shows a
                // discount.
                if (original.isFinite() && abs(original - unit) > 0.0001) {
                    writer.write(
                        layout.rightAlignOriginalEnDashPercent(
                            fmtMoney(original),
                            fmtDiscountPercentForPrint(effectiveDiscount),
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
                    true,
                    if (forFiscalDevice) 1 else 0,
                )
            )
            writer.write(layout.fillLine('-'))
        }

        if (vatIncluded) {
            var total = 0.0
            // Stored prices already carry every discount here, so the total is a plain sum of
            // quantity times price; otherwise the view model applies the document and line
            // discounts, capped by the maximum.
            if (pricesAlreadyDiscounted) {
                for (row in rows) {
                    total += row.quantity * row.priceOut
                }
            } else {
                total = OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            writer.write(layout.labelValueLine("Сума:", fmtMoney(total), totalsIndent))
            // Unpaid amounts under 0.01 are treated as settled and not printed.
            unpaidAfterSettlement?.let { unpaid ->
                if (unpaid >= 0.01) {
                    writer.blank()
                    writer.write("Неплатено задължение: " + fmtMoney(unpaid))
                }
            }
        } else {
            var net: Double
            if (pricesAlreadyDiscounted) {
                net = 0.0
                for (row in rows) {
                    net += row.quantity * row.priceOut
                }
            } else {
                net = OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            var vat = 0.0
            // VAT is added per row at that row's rate clamped to 0–100, e.g. 2 × 10.00 at 20% adds
            // 4.00, so a mixed-rate order gets the right tax.
            if (pricesAlreadyDiscounted) {
                for (row in rows) {
                    val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
                    vat += row.quantity * row.priceOut * (rate / 100.0)
                }
            } else {
                vat = OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            val gross = net + vat
            writer.write(layout.labelValueLine("Сума без ДДС:", fmtMoney(net), totalsIndent))
            writer.write(layout.labelValueLine("ДДС:", fmtMoney(vat), totalsIndent))
            writer.write(layout.fillLine('-'))
            writer.write(layout.labelValueLine("Общо:", fmtMoney(gross), totalsIndent))
            unpaidAfterSettlement?.let { unpaid ->
                if (unpaid >= 0.01) {
                    writer.blank()
                    writer.write("Неплатено задължение: " + fmtMoney(unpaid))
                }
            }
        }

        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let { payment ->
            writer.blank()
            writer.write("Тип плащане: $payment")
        }

        writer.blank()
        // A blank operator name prints a dash so the line is never left empty.
        writer.write("Оператор: " + userName.trim().ifEmpty { dash })
        writer.blank()
        // The date and time come from the device clock at build time, not from the document.
        val now = LocalDateTime.now()
        writer.writeCentered(
            "---  " + now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "    " +
                now.format(DateTimeFormatter.ofPattern("HH:mm")) + "  ---"
        )
        return writer.getLines()
    }
}
