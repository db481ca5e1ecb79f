/*
 * Prints an order on a thermal printer. It first works out the registration record, the cashier
 * name, the template and any unpaid partner balance. It then renders one ESC/POS payload per copy
 * through a local builder and sends the result. The printer type, address, protocol, code page and
 * paper width all come from rp. Progress and result are shown on the main dispatcher around the
 * send, while the rendering and the send run on the caller's dispatcher.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.SettingsDiagnostics
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Строит [OrderReceiptFormatter.withEscPosSettings] + [OrderReceiptFormatter.buildEscPos] и отправляет на термопринтер.
 */
internal suspend fun OrdersViewModel.queueOrderThermalPrintInternal(
    printMode: OrdersViewModel.SubmitPrintMode,
    receiptUserName: String?,
    prefs: SharedPreferences,
    receiptTemplateType: OrderReceiptFormatter.ReceiptTemplateType?,
    precomputedUnpaidBalance: Double?,
    partnerId: Int?,
    ctx: Context,
    rp: OrdersViewModel.Companion.ResolvedThermalPrinter,
    objectIdForBalance: Int?,
    note: String,
    rows: List<OrderRow>,
    documentDiscountPercent: Double,
    maxDiscountPercent: Double,
    documentNumber: Int?,
    partnerName: String?,
    partnerBulstat: String?,
    partnerCity: String?,
    partnerAddress: String?,
    vatIncluded: Boolean,
    pricesAlreadyDiscounted: Boolean,
    objectDisplayName: String?,
    invoiceNumberText: String?,
    invoiceDate: LocalDate?,
    paymentTypeName: String?,
    partnerTaxNo: String?,
    partnerMol: String?,
    relatedInvoiceNumberText: String?,
    relatedInvoiceDate: LocalDate?,
    settlementPaidAmount: Double?,
) {
    // Invoice and credit-note modes share one path: they never show an unpaid balance and always
    // print two copies.
    val isInvoicePrint = printMode == OrdersViewModel.SubmitPrintMode.INVOICE ||
        printMode == OrdersViewModel.SubmitPrintMode.CREDIT_NOTE
    // A missing, blank or malformed registration_json gives null instead of stopping the print,
    // since runCatching also catches Gson parse errors.
    val dto = runCatching {
        val regJson = prefs.getString("registration_json", null)?.trim().orEmpty()
        if (regJson.isEmpty()) null else Gson().fromJson(regJson, RegistrationDTO::class.java)
    }.getOrNull()
    // A non-blank explicit receipt user name wins; otherwise the stored user_name is used, or an
    // empty string.
    val userName = receiptUserName?.trim()?.takeIf { it.isNotEmpty() }
        ?: (prefs.getString("user_name", "") ?: "")
    // A template passed by the caller overrides the mode; otherwise INVOICE and CREDIT_NOTE map to
    // their own templates and every other mode prints as SALE.
    val effectiveTemplateType = receiptTemplateType
        ?: when (printMode) {
            OrdersViewModel.SubmitPrintMode.INVOICE -> OrderReceiptFormatter.ReceiptTemplateType.INVOICE
            OrdersViewModel.SubmitPrintMode.CREDIT_NOTE -> OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE
            else -> OrderReceiptFormatter.ReceiptTemplateType.SALE
        }
    // Branch order matters. Invoice prints and complaint protocols get no balance even when a
    // precomputed one is passed. A precomputed value is clamped, for example -12.5 becomes 0.0.
    // With no positive partnerId nothing is fetched, and a failed fetch also gives null.
    val unpaid = when {
        isInvoicePrint ||
            effectiveTemplateType == OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL -> null
        precomputedUnpaidBalance != null -> precomputedUnpaidBalance.coerceAtLeast(0.0)
        partnerId == null || partnerId <= 0 -> null
        else -> runCatching { fetchPartnerOpenBalance(partnerId, objectIdForBalance) }.getOrNull()
    }
    // Each call renders a whole payload, so every copy differs only in its label; the default
    // label is used for non-invoice prints.
    fun buildPayload(copyLabel: String = "Оригинал"): ByteArray =
        OrderReceiptFormatter.withEscPosSettings(rp.protocol, rp.codePage) {
            val p = rp.paperMm
            OrderReceiptFormatter.buildEscPos(
                registration = dto,
                rows = rows,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                orderNote = note.trim().takeIf { it.isNotEmpty() },
                documentNumber = documentNumber,
                partnerCompanyName = partnerName,
                partnerBulstat = partnerBulstat,
                partnerCity = partnerCity,
                partnerAddress = partnerAddress,
                paperWidthMm = p,
                userName = userName,
                vatIncluded = vatIncluded,
                pricesAlreadyDiscounted = pricesAlreadyDiscounted,
                templateType = effectiveTemplateType,
                objectDisplayName = objectDisplayName,
                invoiceNumberText = invoiceNumberText,
                invoiceDate = invoiceDate,
                paymentTypeName = paymentTypeName,
                partnerMol = partnerMol,
                invoiceCopyLabel = copyLabel,
                relatedInvoiceNumberText = relatedInvoiceNumberText,
                relatedInvoiceDate = relatedInvoiceDate,
                unpaidAfterSettlement = unpaid,
                settlementPaidAmount = settlementPaidAmount,
                partnerTaxNo = partnerTaxNo,
            )
        }
    // Only the UI calls switch to Main; the payloads are built and sent on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        showPrintProgress(isInvoicePrint, ctx)
    }
    // Фактура и кредитно известие печатаются в два экземпляра: оригинал и копие.
    val result = if (isInvoicePrint) {
        // Both payloads are built before the send starts.
        SettingsDiagnostics.sendThermalEscPosDual(
            ctx, rp.type, rp.address, buildPayload("Оригинал"), buildPayload("Копие"), protocol = rp.protocol,
        )
    } else {
        // A single payload is sent, carrying the default copy label.
        SettingsDiagnostics.sendThermalEscPos(
            ctx,
            rp.type,
            rp.address,
            buildPayload(),
            rp.protocol,
        )
    }
    // The result is passed on to the UI as returned; this function does not inspect it itself.
    withContext(Dispatchers.Main) {
        showPrintResult(result, ctx)
    }
}
