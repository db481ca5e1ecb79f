package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fiscal.FiscalVatGroupParser
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import java.io.ByteArrayOutputStream
import java.util.Locale

object OrderReceiptFormatter {

    enum class ReceiptTemplateType {
        SALE,
        INVOICE,
        CREDIT_NOTE,
        STORNO,
        COMPLAINT_PROTOCOL,
        REPRINT_SALE
    }

    private fun writeInvoiceFooter(
        bos: ByteArrayOutputStream,
        layout: LineLayout,
        taxBase: Double,
        vatByRate: Map<Double, Double>,
        paymentTypeName: String?,
        userName: String
    ) {
        lineCp1251(bos, layout.labelValueLine("Данъчна основа:", fmtMoney(taxBase)))
        val totalVat = vatByRate.values.sum()
        // A single VAT line is printed when there is at most one rate, including when the map is
        // empty (total 0). Otherwise each rate gets its own line, highest first.
        if (vatByRate.size <= 1) {
            lineCp1251(bos, layout.labelValueLine("ДДС:", fmtMoney(totalVat)))
        } else {
            for (rate in vatByRate.keys.sortedDescending()) {
                val vatAmount = vatByRate[rate] ?: 0.0
                // Whole rates print without decimals, e.g. 20.0 becomes "20" and 9.5 is printed
                // through fmtQty.
                val rateLabel = if (rate % 1.0 == 0.0) rate.toInt().toString() else fmtQty(rate)
                lineCp1251(bos, layout.labelValueLine("ДДС ${rateLabel}%:", fmtMoney(vatAmount)))
            }
        }
        // The framed total is rebuilt from the tax base plus the summed VAT, not taken from a
        // separate grand total.
        val framedTotal = taxBase + totalVat
        lineCp1251(bos, layout.fillLine('-'))
        escAlignRight(bos)
        lineCp1251SumLarge(bos, "Общо : ${fmtMoney(framedTotal)}   ")
        escAlign(bos, false)
        val pt = paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }
        if (pt != null) {
            lineCp1251(bos, "")
            lineCp1251(bos, "Тип плащане: $pt")
        }
        lineCp1251(bos, "")
        lineCp1251(bos, "Получил: ..................")
        lineCp1251(bos, "")
        val signer = userName.trim().ifEmpty { "—" }
        lineCp1251(bos, "Съставил: ..............")
        lineCp1251(bos, formatSignerNameLine(layout.width, signer))
    }

    private fun formatSignerNameLine(paperWidth: Int, signer: String): String {
        val raw = signer.trim().ifEmpty { "—" }
        var s = "/ $raw /"
        var work = raw
        // Shortens the name one character at a time until "/ name /" fits the paper width, keeping
        // at least one character of the name.
        while (s.length > paperWidth && work.length > 1) {
            work = work.dropLast(1)
            s = "/ $work /"
        }
        // If even a one-character name is too wide, the text is cut to the width and its last
        // character forced to '/', so the closing slash stays visible.
        if (s.length > paperWidth) {
            s = s.take(paperWidth)
            if (!s.endsWith("/")) {
                s = s.dropLast(1) + "/"
            }
        }
        // Right-aligns the signer line. The pad is never negative because the text is at most the
        // paper width by this point.
        val pad = (paperWidth - s.length).coerceAtLeast(0)
        return " ".repeat(pad) + s
    }

    private fun fmtDiscountPercentForPrint(eff: Double): String {
        // Rounds to one decimal and drops ".0" for whole values: 12.34 prints as "12.3", and 15.0
        // prints as "15".
        val rounded = kotlin.math.round(eff * 10.0) / 10.0
        return if (kotlin.math.abs(rounded - rounded.toLong()) < 1e-9) rounded.toLong().toString()
        else String.format(Locale.US, "%.1f", rounded)
    }

    private fun measureLabel(item: ItemDTO): String =
        item.measure?.trim()?.ifEmpty { null } ?: "бр."

    private fun itemPrintName(item: ItemDTO): String {
        val fromApi = item.name2?.trim()?.takeIf { it.isNotEmpty() }
        if (fromApi != null) return fromApi
        return item.name.trim()
    }

    /**
     * VAT % label for printing; empty for a zero rate.
     */
    private fun invoiceVatRateLabel(ratePercent: Double): String {
        val r = ratePercent.coerceIn(0.0, 100.0)
        // Rates at or below 0.0001 count as zero, so invoiceItemPrintName then omits the "(x%)"
        // suffix.
        if (r <= 1e-4) return ""
        return if (kotlin.math.abs(r - r.toLong()) < 1e-9) {
            r.toLong().toString()
        } else {
            String.format(Locale.US, "%.1f", r)
        }
    }

    private fun invoiceItemPrintName(row: OrderRow): String {
        val base = itemPrintName(row.item)
        val vatLab = invoiceVatRateLabel(row.vatRatePercent)
        return if (vatLab.isEmpty()) base else "$base; ($vatLab%)"
    }

    /** Fiscal line text: `name (A 20%)`. */
    private fun fiscalItemPrintName(row: OrderRow): String {
        val base = itemPrintName(row.item)
        // Falls back to the item's own rate when the row rate is NaN, infinite or negative, and to
        // 0 when neither is usable.
        val rate = row.vatRatePercent
            .takeIf { it.isFinite() && it >= 0.0 }
            ?: row.item.vatRatePercent?.coerceIn(0.0, 100.0)
            ?: 0.0
        // The group name takes precedence over the rate. If neither maps to a fiscal code, the
        // plain name is returned with no VAT suffix.
        val code = FiscalVatGroupParser.fromVatGroupName(row.item.vatGroup)
            ?: FiscalVatGroupParser.fromVatRatePercent(rate)
            ?: return base
        val rateText = if (kotlin.math.abs(rate - rate.toLong()) < 1e-9) {
            rate.toLong().toString()
        } else {
            String.format(Locale.US, "%.1f", rate.coerceIn(0.0, 100.0))
        }
        return "$base ($code $rateText%)"
    }

    private fun receiptAttrPresent(value: String?): Boolean {
        val t = value?.trim() ?: return false
        if (t.isEmpty()) return false
        // "NA" in any case counts as absent, just like null or blank.
        return !t.equals("NA", ignoreCase = true)
    }

    /** API ISO datetime/date → date `DD.MM.YYYY`. */
    private fun formatReceiptDateLine(value: String?): String? {
        if (!receiptAttrPresent(value)) return null
        val raw = value!!.trim()
        val head = raw.take(10)
        // Only a leading "YYYY-MM-DD" is rearranged, e.g. "2024-03-05T10:00" becomes "05.03.2024".
        // Any other text is printed trimmed, as received.
        val ymd = head.length == 10 && head[4] == '-' && head[7] == '-'
        return if (ymd) {
            "${head.substring(8, 10)}.${head.substring(5, 7)}.${head.substring(0, 4)}"
        } else {
            raw
        }
    }

    private fun appendOrderRowLotLines(out: MutableList<String>, row: OrderRow) {
        if (receiptAttrPresent(row.lot)) {
            out.add("Партида: ${row.lot.trim()}")
        }
        formatReceiptDateLine(row.lotEndDate)?.let { out.add("Годно до: $it") }
        formatReceiptDateLine(row.lotProductionDate)?.let { out.add("Произведено на: $it") }
        if (receiptAttrPresent(row.lotSerialNo)) {
            out.add("Серие No: ${row.lotSerialNo!!.trim()}")
        }
        if (receiptAttrPresent(row.storageLocation)) {
            out.add("Локация: ${row.storageLocation!!.trim()}")
        }
    }

    private fun operationDtoPrintName(row: OperationDTO): String =
        row.itemName2?.trim()?.takeIf { it.isNotEmpty() }
            ?: row.itemName?.trim().orEmpty().ifEmpty { "—" }

    private fun operationDtoScreenName(row: OperationDTO): String =
        row.itemName?.trim().orEmpty().ifEmpty { "—" }

    /** Measure label from the operation row; defaults to `бр.`. */
    private fun measureLabelFromOperation(row: OperationDTO): String =
        row.measure1?.trim()?.ifEmpty { null } ?: "бр."

    /**
     * "Screen-style" receipt payload for the UI preview: `N. Item name`,
     * lot/expiry/production/serial/location lines, optional discount from `OperationDTO`,
     * then `qty  measure x  price  =` and the line total.
     */
    fun buildOperationReceiptUiPreview(
        index: Int,
        row: OperationDTO,
        pricesAlreadyDiscounted: Boolean = true,
        templateType: ReceiptTemplateType = ReceiptTemplateType.SALE,
    ): OperationReceiptUiPreview {
        val attrLines = mutableListOf<String>()
        if (receiptAttrPresent(row.lot)) {
            attrLines.add("Партида: ${row.lot!!.trim()}")
        }
        formatReceiptDateLine(row.endDate)?.let { attrLines.add("Годно до: $it") }
        formatReceiptDateLine(row.lotProductionDate)?.let { attrLines.add("Произведено на: $it") }
        if (receiptAttrPresent(row.serialNumber)) {
            attrLines.add("Серие No: ${row.serialNumber!!.trim()}")
        }
        if (receiptAttrPresent(row.storageLocation)) {
            attrLines.add("Локация: ${row.storageLocation!!.trim()}")
        }

        // The discount is clamped to 0..100, and anything up to 0.0001 is treated as no discount.
        val eff = (row.discount ?: 0.0).coerceIn(0.0, 100.0)
        val useDiscount = eff > 1e-4
        val qty = (row.quantity ?: 0.0)
        // The line total is quantity times priceOut with no further discount applied, so it
        // matches the printed unit price.
        val lineGross = qty * (row.priceOut ?: 0.0)
        val discPctStr = fmtDiscountPercentForPrint(eff)
        val discountLine = if (!useDiscount) {
            null
        } else if (templateType == ReceiptTemplateType.REPRINT_SALE) {
            "– $discPctStr %"
        } else if (!pricesAlreadyDiscounted) {
            "${fmtMoney(row.priceOut ?: 0.0)} – $discPctStr %"
        } else {
            // With pricesAlreadyDiscounted, priceOut is the net unit price, so the list price is
            // recovered as net / (1 - pct/100); e.g. 8.00 at 20% gives 10.00. At 100% this would
            // divide by zero, so it becomes NaN and no discount line is printed.
            val listUnit = if (eff < 99.999) (row.priceOut ?: 0.0) / (1.0 - eff / 100.0) else Double.NaN
            // The line is shown only when the recovered list price differs from the net price,
            // which cannot happen for a near-zero discount.
            if (listUnit.isFinite() && kotlin.math.abs(listUnit - (row.priceOut ?: 0.0)) > 1e-4) {
                "${fmtMoney(listUnit)} – $discPctStr %"
            } else {
                null
            }
        }

        return OperationReceiptUiPreview(
            itemLine = "$index. ${operationDtoScreenName(row)}",
            attributeLines = attrLines,
            discountLine = discountLine,
            quantityMeasurePriceLine = "${fmtQty(qty)}   ${measureLabelFromOperation(row)} x   ${fmtMoney(row.priceOut ?: 0.0)} =   ",
            lineTotalAmount = fmtMoney(lineGross),
        )
    }
}
