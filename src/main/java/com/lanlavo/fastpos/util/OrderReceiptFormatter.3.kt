package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import kotlin.math.abs

// Builds the ESC/POS byte stream for an order receipt: the header for each template type,
// the item lines with their lot and discount details, the totals and the closing footer.
object OrderReceiptFormatter {

    enum class ReceiptTemplateType {
        SALE,
        /** Фактура — собствена заглавна част, ДДС по ставки, без забележка и оператор. */
        INVOICE,
        /** Кредитно известие — собствена заглавна част с номер на свързаната фактура, ДДС по ставки. */
        CREDIT_NOTE,
        STORNO,
        COMPLAINT_PROTOCOL,
        /** Повторно отпечатване на стокова разписка — ред „* ТЪРГОВСКИ ДОКУМЕНТ *“ / „* за продажба на стоки *“. */
        REPRINT_SALE,
    }

    fun buildEscPos(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        documentNumber: Int?,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        paperWidthMm: Int,
        printedAt: java.time.LocalDateTime?,
        vatIncluded: Boolean,
        orderNote: String?,
        pricesAlreadyDiscounted: Boolean = false,
        templateType: ReceiptTemplateType = ReceiptTemplateType.SALE,
        /** Име на обект — печата се центрирано под данните на фирмата (без фактура и КИ). */
        objectDisplayName: String? = null,
        invoiceNumberText: String? = null,
        invoiceDate: LocalDate? = null,
        paymentTypeName: String? = null,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        /** При фактура и КИ: етикет за оригинал/копие или пусто. */
        invoiceCopyLabel: String = "",
        /** При кредитно известие — номер на фактурата, към която е вързано. */
        relatedInvoiceNumberText: String? = null,
        /** При кредитно известие — дата на свързаната фактура. */
        relatedInvoiceDate: LocalDate? = null,
        /** Неразплатено салдо на клиента след документа. */
        unpaidAfterSettlement: Double? = null,
        /** При протокол за рекламация — платената сума. */
        settlementPaidAmount: Double? = null,
    ): ByteArray {
        // The column count comes from the paper width, and every centering, wrapping and
        // right-aligned line below depends on it.
        val layout = LineLayout(lineColumnsForPaperWidthMm(paperWidthMm))
        val bos = ByteArrayOutputStream()
        // The printer is initialised and reset to normal character size before any text, so
        // settings left from an earlier job do not carry over.
        escInit(bos)
        escCharSizeNormal(bos)
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))

        // ДДС разбивка по ставки — само при фактура и кредитно известие.
        val vatMode = templateType == ReceiptTemplateType.INVOICE || templateType == ReceiptTemplateType.CREDIT_NOTE
        val isInvoice = templateType == ReceiptTemplateType.INVOICE
        val isCreditNote = templateType == ReceiptTemplateType.CREDIT_NOTE

        if (isInvoice) {
            // Фактура: собствена заглавна част с номер и дата на фактурата и данни за клиента.
            val inv = invoiceNumberText?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (documentNumber != null && documentNumber > 0) documentNumber.toString() else "—"
            val invDate = invoiceDate ?: LocalDate.now()
            writeInvoiceHeader(
                bos, layout, registration,
                partnerCompanyName, partnerBulstat, partnerTaxNo,
                partnerCity, partnerAddress, partnerMol,
                inv, invDate, invoiceCopyLabel,
            )
        } else if (isCreditNote) {
            // Кредитно известие: КИ № и дата, към фактура № и дата, данни за клиента.
            val ki = invoiceNumberText?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
            val rel = relatedInvoiceNumberText?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
            val kiDate = invoiceDate ?: LocalDate.now()
            // The related invoice date falls back to the credit note's own date, then to today.
            val relDate = relatedInvoiceDate ?: invoiceDate ?: LocalDate.now()
            writeCreditNoteHeader(
                bos, layout, registration,
                partnerCompanyName, partnerBulstat, partnerTaxNo,
                partnerCity, partnerAddress, partnerMol,
                ki, kiDate, rel, relDate, invoiceCopyLabel,
            )
        } else {
      // Left align registration header
      escAlign(bos, false)

      registration?.let { reg ->
            prefer2(reg.company2, reg.company)?.let { name ->
                layout.chunkToWidth(name).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
            }
            prefer2(reg.city2, reg.city)?.let { city ->
                layout.chunkToWidth(city).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
            }
        }

        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { on ->
            layout.chunkToWidth(on).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
        }

        // Centered order/protocol title and document number
        val (title, subtitle) = when (templateType) {
            ReceiptTemplateType.SALE -> "ТЪРГОВСКИ ДОКУМЕНТ" to "за продажба на стоки"
            ReceiptTemplateType.CREDIT_NOTE -> "КРЕДИТНО ИЗВЕСТИЕ" to ""
            ReceiptTemplateType.STORNO -> "СТОРНО" to "връщане на стоки"
            ReceiptTemplateType.COMPLAINT_PROTOCOL -> "ПРОТОКОЛ ЗА РЕКЛАМАЦИЯ" to "прием на стоки от клиент"
            ReceiptTemplateType.REPRINT_SALE -> "* ТЪРГОВСКИ ДОКУМЕНТ *" to "* за продажба на стоки *"
            // INVOICE се обработва отделно в блока по-горе. Тази клонка не трябва да се достигне.
            ReceiptTemplateType.INVOICE -> "" to ""
        }
        lineCp1251TitleChr20Centered(bos, title)
        if (subtitle.isNotBlank()) {
            layout.chunkToWidth(subtitle).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
        }
        // Missing or non-positive document numbers print as a dash instead of a number.
        val docLine = if (documentNumber != null && documentNumber > 0) {
            "Документ No: $documentNumber"
        } else {
            "\u2014"
        }
        lineCp1251(bos, layout.centerInWidth(docLine))
        lineCp1251(bos, "")

        writeLeftLines(bos, layout, "Клиент: ", partnerCompanyName)
        writeLeftLines(bos, layout, "Булстат: ", partnerBulstat)
        writeLeftLines(bos, layout, "Град: ", partnerCity)
        writeLeftLines(bos, layout, "Адрес: ", partnerAddress)
        } // end else (neither invoice nor credit note)

        rows.forEachIndexed { index, row ->
            val no = index + 1
            // A separator is drawn only above the first row. Every row ends with its own separator
            // line, so rows are divided by exactly one line.
            if (index == 0) {
                lineCp1251(bos, layout.fillLine('-'))
            }
            // Invoices use a separate item-name formatter, and all other templates use the item's
            // print name.
            val itemName = if (isInvoice) invoiceItemPrintName(row) else itemPrintName(row.item)
            layout.wrapName("$no. ", itemName).forEach { line ->
                lineCp1251(bos, line)
            }

            if (receiptAttrPresent(row.lot)) {
                // The lot is dereferenced without !!, unlike the serial number and location below.
                lineCp1251(bos, "Партида: ${row.lot.trim()}")
            }
            formatReceiptDateLine(row.lotEndDate)?.let { value ->
                lineCp1251(bos, "Годно до: $value")
            }
            formatReceiptDateLine(row.lotProductionDate)?.let { value ->
                lineCp1251(bos, "Произведено на: $value")
            }
            if (receiptAttrPresent(row.lotSerialNo)) {
                lineCp1251(bos, "Сериен No: ${row.lotSerialNo!!.trim()}")
            }
            if (receiptAttrPresent(row.storageLocation)) {
                lineCp1251(bos, "Локация: ${row.storageLocation!!.trim()}")
            }

            // Pre-discounted rows only clamp their own line percent to 0..100. Other rows combine
            // the document and line percents through effectiveDiscountPercent under the
            // maxDiscountPercent cap.
            val lineDisc = if (pricesAlreadyDiscounted)
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            else
                OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscountPercent)
            // Percentages at or below 0.0001 count as no discount, so rounding noise never prints
            // a discount line.
            val discountApplicable = lineDisc > 0.0001
            // With pricesAlreadyDiscounted, priceOut is taken as the final unit price and is never
            // reduced again. Otherwise, for example, 10.00 at 20% gives 8.00 per unit.
            val priceAfterDiscount = if (pricesAlreadyDiscounted || !discountApplicable) row.priceOut else row.priceOut * (1.0 - lineDisc / 100.0)
            val lineAmountAfter = row.quantity * priceAfterDiscount
            val discLabel = fmtDiscountPercentForPrint(lineDisc)

            // In VAT mode the unit and line amounts are ex-VAT values from rowMoneyExVat. The
            // totals block repeats the same call per row, so the printed lines and the tax base
            // agree.
            val rm: RowMoney = if (vatMode) {
                rowMoneyExVat(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
            } else {
                RowMoney(priceAfterDiscount, lineAmountAfter)
            }

          if (discountApplicable) {
              // A reprint shows only the discount percent, never the reconstructed original price.
              if (templateType == ReceiptTemplateType.REPRINT_SALE) {
                  // Повторно отпечатване: само процентът на отстъпката.
                  lineCp1251(bos, layout.rightAlignDashPercent(discLabel))
              } else {
                  // The original price is rebuilt from the same unit price that is printed on the
                  // detail line.
                  val refUnit = if (vatMode) rm.unit else priceAfterDiscount
                  val originalForDisplay = when {
                      // Цените вече са с отстъпка: оригиналната цена се възстановява от цената след отстъпка.
                      pricesAlreadyDiscounted && lineDisc < 99.999 -> refUnit / (1.0 - lineDisc / 100.0)
                      pricesAlreadyDiscounted -> Double.NaN
                      // Без ДДС разбивка: оригиналната цена е цената от реда.
                      !vatMode -> row.priceOut
                      // Фактура/КИ: оригиналната цена се възстановява от единичната цена без ДДС.
                      lineDisc < 99.999 -> refUnit / (1.0 - lineDisc / 100.0)
                      else -> Double.NaN
                  }
                  // The original-price line is printed only when it is a real number that differs
                  // from the unit price shown. A NaN from a full discount, or an infinite
                  // quotient, suppresses it.
                  val showOriginal =
                      !originalForDisplay.isNaN() &&
                      originalForDisplay.isFinite() &&
                      // Показваме реда само ако оригиналната цена се различава от цената след отстъпка.
                      abs(originalForDisplay - refUnit) > 0.0001
                  if (showOriginal) {
                      lineCp1251(
                          bos,
                          layout.rightAlignOriginalEnDashPercent(fmtMoney(originalForDisplay), discLabel),
                      )
                  }
              }
          }
            // The VAT column is dropped only on invoices. Credit notes still show it on the detail
            // line.
            val showVat = !isInvoice
            lineCp1251(
                bos,
                layout.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(rm.unit),
                    fmtMoney(rm.lineTotal),
                    showVat,
                ),
            )
            lineCp1251(bos, layout.fillLine('-'))
        }

        escAlign(bos, false)

        if (vatMode) {
            var taxBase = 0.0
            // The breakdown keeps one running sum per distinct rate. Rates at or below 0.0001 add
            // to the tax base but get no VAT line.
            val vatByRate = linkedMapOf<Double, Double>()
            for (row in rows) {
                val rm = rowMoneyExVat(row, documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
                val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
                taxBase += rm.lineTotal
                if (rate > 0.0001) {
                    // VAT is computed per row and summed per rate. For example, a line total of
                    // 50.00 at 20% adds 10.00 to the 20% bucket.
                    vatByRate[rate] = (vatByRate[rate] ?: 0.0) + rm.lineTotal * rate / 100.0
                }
            }
            if (isInvoice) {
                // Фактура: обща част с данъчната основа и ДДС по ставки.
                writeInvoiceFooter(bos, layout, taxBase, vatByRate, paymentTypeName, userName)
            } else if (isCreditNote) {
                // Кредитно известие: същата обща част като при фактура.
                writeInvoiceFooter(bos, layout, taxBase, vatByRate, paymentTypeName, userName)
            } else {
                lineCp1251(bos, layout.labelValueLine("Данъчна основа:", fmtMoney(taxBase)))
                // Higher rates are printed first, whatever order the rows came in.
                vatByRate.keys.sortedDescending().forEach { rate ->
                    val vatSum = vatByRate[rate] ?: 0.0
                    // Whole rates print without decimals, so 20.0 becomes "20". Fractional rates
                    // such as 9.5 go through fmtQty.
                    val rateLabel = if (rate % 1.0 == 0.0) rate.toInt().toString() else fmtQty(rate)
                    lineCp1251(bos, layout.labelValueLine("ДДС $rateLabel%:", fmtMoney(vatSum)))
                }
                // The grand total is the tax base plus all VAT buckets. For example, 100.00 +
                // 20.00 + 9.00 = 129.00.
                val total = taxBase + vatByRate.values.sum()
                lineCp1251(bos, layout.fillLine('-'))
                escAlignRight(bos)
                // The trailing spaces keep the large right-aligned total off the paper edge.
                lineCp1251SumLarge(bos, "Общо : ${fmtMoney(total)}   ")
                escAlign(bos, false)
                writeUnpaidBalanceLine(bos, unpaidAfterSettlement)
            }
        } else if (vatIncluded) {
            // When prices include VAT, only one inclusive sum is printed, with no net/VAT split.
            // Pre-discounted rows are summed directly, without reapplying discounts.
            val sumStr = fmtMoney(
                if (pricesAlreadyDiscounted) rows.sumOf { it.quantity * it.priceOut }
                else OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent),
            )
            escAlignRight(bos)
            lineCp1251SumLarge(bos, "Сума : ${sumStr}   ")
            escAlign(bos, false)
            writeUnpaidBalanceLine(bos, unpaidAfterSettlement)
        } else {
            // When prices exclude VAT, the net and VAT amounts are printed separately and the
            // large total is their sum. For example, 100.00 net + 20.00 VAT = 120.00.
            val netTotal = if (pricesAlreadyDiscounted) rows.sumOf { it.quantity * it.priceOut }
            else OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            val vatAmount = if (pricesAlreadyDiscounted) {
                // Each row's VAT rate is clamped to 0..100 before it is applied to quantity times
                // priceOut.
                rows.sumOf { it.quantity * it.priceOut * (it.vatRatePercent.coerceIn(0.0, 100.0) / 100.0) }
            } else {
                OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            val gross = netTotal + vatAmount
            lineCp1251(bos, layout.labelValueLine("Сума без ДДС:", fmtMoney(netTotal)))
            lineCp1251(bos, layout.labelValueLine("ДДС:", fmtMoney(vatAmount)))
            lineCp1251(bos, layout.fillLine('-'))
            escAlignRight(bos)
            lineCp1251SumLarge(bos, "Общо : ${fmtMoney(gross)}   ")
            escAlign(bos, false)
            writeUnpaidBalanceLine(bos, unpaidAfterSettlement)
        }

        // Платено — показва се само при протокол за рекламация.
        if (templateType == ReceiptTemplateType.COMPLAINT_PROTOCOL && settlementPaidAmount != null) {
            lineCp1251(bos, "")
            lineCp1251(bos, layout.labelValueLine("Платено:", fmtMoney(settlementPaidAmount)))
            if (!paymentTypeName.isNullOrBlank()) {
                lineCp1251(bos, layout.labelValueLine("Плащане:", paymentTypeName.trim()))
            }
        }

        lineCp1251(bos, "")
        // Фактура: без забележка и без име на оператора.
        if (!isInvoice) {
            val notePart = orderNote?.trim()?.takeIf { it.isNotEmpty() }
            // A blank or whitespace-only note produces no lines, so the "Note:" heading is skipped
            // entirely.
            val noteLines = notePart?.let { layout.wrapNoteLines(it) }.orEmpty()
            if (noteLines.isNotEmpty()) {
                lineCp1251(bos, "Забележка:")
                noteLines.forEach { lineCp1251(bos, it) }
                lineCp1251(bos, "")
            }
            // A blank user name prints as a dash rather than an empty operator field.
            val operatorLine = "Оператор: ${userName.trim().ifEmpty { "\u2014" }}"
            lineCp1251(bos, operatorLine)
        }
        lineCp1251(bos, "")

        // Without printedAt, the current local time is used, so a reprint shows the time of
        // printing, not the original time.
        val stamp = printedAt ?: java.time.LocalDateTime.now()
        val datePart = stamp.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val timePart = stamp.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
        val timeLine = "---  $datePart    $timePart  ---"
        // The timestamp line is the only centered text here, and left alignment is restored right
        // after it for the footer.
        escAlign(bos, true)
        lineCp1251(bos, timeLine)
        escAlign(bos, false)
        appendPromoFooter(bos)

        // ESC d 3 — подаване на три реда хартия.
        bos.write(byteArrayOf(0x1B, 0x64, 0x03))

        return bos.toByteArray()
    }
}
