package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.data.model.RecapitulationReportDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object OrderReceiptFormatter {

    fun buildRecapitulationEscPos(
        registration: RegistrationDTO?,
        report: RecapitulationReportDTO,
        periodLabel: String,
        userName: String,
        /** Selected object display name, printed centered under the company. */
        objectDisplayName: String?,
        paperWidthMm: Int,
        printedAt: LocalDateTime? = null
    ): ByteArray {
        fun money(d: Double): String = String.format(Locale.US, "", d)

        val layout = LineLayout(lineColumnsForPaperWidthMm(paperWidthMm))
        val out = ByteArrayOutputStream()
        escInit(out)
        escCharSizeNormal(out)
        out.write("\r\n".toByteArray(StandardCharsets.US_ASCII))

        escAlign(out, center = true)

        // Company (centered)
        registration?.let { reg ->
            val companyName = prefer2(reg.company2, reg.company)
            if (companyName != null) {
                layout.chunkToWidth(companyName).forEach { l ->
                    lineCp1251(out, layout.centerInWidth(l))
                }
            }
        }

        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { objName ->
            lineCp1251(out, layout.centerInWidth(objName))
        }

        lineCp1251(out, layout.centerInWidth(""))
        lineCp1251(out, layout.centerInWidth("Период: $periodLabel"))

        // Rows
        lineCp1251(out, layout.fillLine('-'))
        val labels = listOf(
            "Продажби (бр.)" to report.salesCount.toString(),
            "Продажби (Сума)" to money(report.salesSum),
            "Фактури издадени (бр.)" to report.invoicesIssuedCount.toString(),
            "Фактури издадени (Сума)" to money(report.invoicesIssuedSum),
            "Доставки (бр.)" to report.deliveriesCount.toString(),
            "Доставки (Сума)" to money(report.deliveriesSum),
            "Фактури получени (бр.)" to report.invoicesReceivedCount.toString(),
            "Фактури получени (Сума)" to money(report.invoicesReceivedSum),
            "Сторно (бр.)" to report.stornoCount.toString(),
            "Сторно (Сума)" to money(report.stornoSum),
            "Кредитни Известия (бр.)" to report.creditNotesCount.toString(),
            "Кредитни Известия (Сума)" to money(report.creditNotesSum)
        )
        for ((k, v) in labels) {
            lineCp1251(out, layout.labelValueLine(k, v))
        }

        lineCp1251(out, layout.fillLine('-'))
        lineCp1251(out, layout.labelValueLine("Сума на приходи", money(report.incomeSum)))
        lineCp1251(out, layout.labelValueLine("Сума на разходи", money(report.expenseSum)))
        lineCp1251(out, layout.labelValueLine("Налични пари", money(report.cashOnHand)))
        lineCp1251(
            out,
            layout.labelValueLine(
                "Стойност на налична стока (по продажни цени)",
                money(report.stockValue)
            )
        )

        lineCp1251(out, "")
        lineCp1251(out, "Потребител: ${userName.trim().ifEmpty { "" }}")
        lineCp1251(out, "")

        val t = printedAt ?: LocalDateTime.now()
        val datePart = t.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val timePart = t.format(DateTimeFormatter.ofPattern(""))
        escAlign(out, center = true)
        lineCp1251(out, "Отпечатано: $datePart $timePart")
        escAlign(out, center = false)
        appendPromoFooter(out)

        out.write(byteArrayOf())
        return out.toByteArray()
    }

    private fun settlementReceiptDocLineText(d: SettlementReceiptDocLine): String {
        val dt = d.dateText?.trim()?.takeIf { it.isNotEmpty() }
        return d.operationLabel + "" + d.documentNumber + (dt?.let { " / $it" } ?: "")
    }

    fun buildSettlementReceiptEscPos(
        registration: RegistrationDTO?,
        objectDisplayName: String?,
        partnerName: String?,
        paymentTypeName: String?,
        docs: List<SettlementReceiptDocLine>,
        userName: String,
        paperWidthMm: Int,
        printedAt: LocalDateTime? = null,
        totals: SettlementReceiptTotals = SettlementReceiptTotals()
    ): ByteArray {
        val layout = LineLayout(lineColumnsForPaperWidthMm(paperWidthMm))
        val out = ByteArrayOutputStream()
        escInit(out)
        escCharSizeNormal(out)
        out.write("\r\n".toByteArray(StandardCharsets.US_ASCII))

        escAlign(out, center = false)

        registration?.let { reg ->
            val companyName = prefer2(reg.company2, reg.company)
            if (companyName != null) {
                layout.chunkToWidth(companyName).forEach { l ->
                    lineCp1251(out, layout.centerInWidth(l))
                }
            }
            val city = prefer2(reg.city2, reg.city)
            if (city != null) {
                layout.chunkToWidth(city).forEach { l ->
                    lineCp1251(out, layout.centerInWidth(l))
                }
            }
        }

        objectDisplayName?.trim()?.takeIf { it.isNotEmpty() }?.let { objName ->
            layout.chunkToWidth(objName).forEach { l ->
                lineCp1251(out, layout.centerInWidth(l))
            }
        }

        val amounts = SettlementReceiptAmounts.from(docs)
        lineCp1251TitleChr20Centered(out, amounts.title)

        lineCp1251(out, "")
        writeLeftLines(out, layout, "Партньор: ", partnerName)
        lineCp1251(out, layout.fillLine('-'))

        for (d in docs) {
            for (wrapped in layout.wrapName(prefix = "", name = settlementReceiptDocLineText(d))) {
                lineCp1251(out, wrapped)
            }
        }
        lineCp1251(out, layout.fillLine('-'))

        lineCp1251(out, layout.labelValueLine(amounts.totalLabel, fmtMoney(amounts.totalAmount)))
        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            lineCp1251(out, layout.labelValueLine("Плащане:", it))
        }

        totals.partnerBalanceAfter?.let { bal ->
            lineCp1251(
                out,
                layout.labelValueLine(
                    "Общо задължение след този документ:",
                    fmtSignedMoney(bal.toDouble())
                )
            )
        }

        lineCp1251(out, "")
        lineCp1251(out, "Оператор: ${userName.trim().ifEmpty { "" }}")
        lineCp1251(out, "")

        lineCp1251(out, layout.signatureLine(prefix = "Получил: "))
        lineCp1251(out, "")

        val t = printedAt ?: LocalDateTime.now()
        val datePart = t.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val timePart = t.format(DateTimeFormatter.ofPattern(""))
        escAlign(out, center = true)
        lineCp1251(out, "---  $datePart    $timePart  ---")
        escAlign(out, center = false)
        appendPromoFooter(out)

        out.write(byteArrayOf())
        return out.toByteArray()
    }

}
