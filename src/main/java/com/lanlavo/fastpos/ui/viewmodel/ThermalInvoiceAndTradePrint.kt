/*
 * Prints an invoice and a trade receipt to a resolved ESC/POS thermal printer from a suspend
 * function. run() first gathers the inputs both documents share: the stored registration, the
 * operator name and an optional partner balance. It then builds two invoice payloads that differ
 * only in their document label and sends them together in one dual send. Only when that send
 * returns no error does it build and send the trade receipt, and it reports the result on the main
 * dispatcher. Both builders call OrderReceiptFormatter.buildEscPos inside withEscPosSettings,
 * which is given the printer's protocol and code page.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prints the invoice (original and copy), then the trade receipt once the invoice has printed. */
internal class ThermalInvoiceAndTradePrint(
    private val ctx: Context,
    private val rp: OrdersViewModel.Companion.ResolvedThermalPrinter,
    private val prefs: SharedPreferences,
    private val rows: List<OrderRow>,
    private val partnerName: String?,
    private val receiptUserName: String?,
    private val partnerBulstat: String?,
    private val partnerCity: String?,
    private val partnerAddress: String?,
    private val documentDiscountPercent: Double,
    private val vatIncluded: Boolean,
    private val note: String,
    private val objectDisplayName: String?,
    private val invoiceNumberText: String?,
    private val paymentTypeName: String?,
    private val partnerId: Int?,
    private val unpaidAfterSettlement: Double?,
    private val objectIdForBalance: Int?,
    private val partnerTaxNo: String?,
    private val partnerMol: String?,
    private val settlementPaidAmount: Double?,
    private val documentNumber: Int,
    private val model: OrdersViewModel,
    private val maxDiscountPercent: Double,
) {
    /**
     * UI calls switch to Dispatchers.Main explicitly. The prefs reads, the balance fetch and both
     * printer sends run on the caller's dispatcher.
     */
    suspend fun run() {
        // A missing or blank registration_json gives a null dto, and so does any exception thrown
        // while reading or parsing it. Printing continues without it.
        val dto = runCatching {
            prefs.getString("registration_json", null)?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { Gson().fromJson(it, RegistrationDTO::class.java) }
        }.getOrNull()
        // A receipt user name with non-blank text wins. Otherwise the stored user_name is used, or
        // an empty string when none is stored. For example, "  " falls back to prefs.
        val nm = receiptUserName?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: prefs.getString("user_name", "").orEmpty()
        // A known unpaid amount is clamped at zero (for example, -12.5 becomes 0.0) and no fetch
        // happens. Only when that amount is null and partnerId is positive is the open balance
        // fetched. Otherwise bal stays null.
        val bal = unpaidAfterSettlement?.coerceAtLeast(0.0)
            ?: if (partnerId != null && partnerId > 0) {
                // A failed fetch gives a null balance rather than aborting the print. (kotlin's
                // runCatching: the class's own receiver would lose the partnerId smart cast.)
                kotlin.runCatching {
                    model.fetchPartnerOpenBalance(partnerId, objectIdForBalance).toDouble()
                }.getOrNull()
            } else {
                null
            }
        // The queued notice is shown before any payload is built or sent, so the user gets
        // feedback while the printer work runs.
        withContext(Dispatchers.Main) { showInvoiceAndTradeQueued(ctx) }

        // The original and the copy use identical inputs. They differ only in printDocumentLabel,
        // which the builder passes on as invoiceCopyLabel.
        val invoiceOriginal = buildInvoicePayload(
            printer = rp,
            dto = dto,
            list = rows,
            discPct = documentDiscountPercent,
            maxDiscountPercent = maxDiscountPercent,
            nm = nm,
            partnerName = partnerName,
            partnerBulstat = partnerBulstat,
            partnerCity = partnerCity,
            partnerAddress = partnerAddress,
            vatIncluded = vatIncluded,
            note = note,
            objectDisplayName = objectDisplayName,
            invoiceNumberText = invoiceNumberText,
            paymentTypeName = paymentTypeName,
            partnerTaxNo = partnerTaxNo,
            partnerMol = partnerMol,
            printDocumentLabel = "Оригинал",
        )
        val invoiceCopy = buildInvoicePayload(
            printer = rp,
            dto = dto,
            list = rows,
            discPct = documentDiscountPercent,
            maxDiscountPercent = maxDiscountPercent,
            nm = nm,
            partnerName = partnerName,
            partnerBulstat = partnerBulstat,
            partnerCity = partnerCity,
            partnerAddress = partnerAddress,
            vatIncluded = vatIncluded,
            note = note,
            objectDisplayName = objectDisplayName,
            invoiceNumberText = invoiceNumberText,
            paymentTypeName = paymentTypeName,
            partnerTaxNo = partnerTaxNo,
            partnerMol = partnerMol,
            printDocumentLabel = "Копие",
        )

        // Both invoice payloads go to the printer in a single dual call. A non-null return is the
        // error text.
        val invoiceErr = SettingsDiagnostics.sendThermalEscPosDual(
            ctx,
            rp.type,
            rp.address,
            invoiceOriginal,
            invoiceCopy,
            protocol = rp.protocol,
        )
        // On an invoice error, the error toast is shown and the method returns before the trade
        // payload is even built.
        if (invoiceErr != null) {
            withContext(Dispatchers.Main) { PrintResultToast(invoiceErr, ctx).show() }
            return
        }

        // Unlike the invoice, the trade receipt carries the document number, the resolved balance
        // and the paid amount.
        val saleBytes = buildTradePayload(
            printer = rp,
            dto = dto,
            list = rows,
            discPct = documentDiscountPercent,
            maxDiscountPercent = maxDiscountPercent,
            nm = nm,
            docNum = documentNumber,
            partnerName = partnerName,
            partnerBulstat = partnerBulstat,
            partnerCity = partnerCity,
            partnerAddress = partnerAddress,
            vatIncluded = vatIncluded,
            note = note,
            objectDisplayName = objectDisplayName,
            paymentTypeName = paymentTypeName,
            balance = bal,
            paid = settlementPaidAmount,
        )
        // Single send for the trade receipt. Here the protocol is passed positionally rather than
        // by name.
        val tradeErr = SettingsDiagnostics.sendThermalEscPos(
            ctx,
            rp.type,
            rp.address,
            saleBytes,
            rp.protocol,
        )
        // showTradePrintResult receives the trade result whether it is null or an error. A
        // successful invoice is never reported on its own.
        withContext(Dispatchers.Main) { showTradePrintResult(tradeErr, ctx) }
    }

    /**
     * Builds one invoice payload. The document-number argument is passed as null, a null
     * printDocumentLabel becomes an empty copy label, and the template is INVOICE.
     */
    private fun buildInvoicePayload(
        printer: OrdersViewModel.Companion.ResolvedThermalPrinter,
        dto: RegistrationDTO?,
        list: List<OrderRow>,
        discPct: Double,
        maxDiscountPercent: Double,
        nm: String?,
        partnerName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        vatIncluded: Boolean,
        note: String?,
        objectDisplayName: String?,
        invoiceNumberText: String?,
        paymentTypeName: String?,
        partnerTaxNo: String?,
        partnerMol: String?,
        printDocumentLabel: String?,
    ): ByteArray = OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
        val paperWidthMm = printer.paperMm
        // A blank note becomes null; for example, "   " yields no order note at all rather than an
        // empty one.
        val partnerNoteTrim = note?.trim()?.ifEmpty { null }
        // A null nm is sent as an empty string.
        OrderReceiptFormatter.buildEscPos(dto, list, discPct, maxDiscountPercent, nm.orEmpty(), null,
            partnerName, partnerBulstat, partnerCity, partnerAddress, paperWidthMm,
            objectDisplayName = objectDisplayName, invoiceNumberText = invoiceNumberText,
            invoiceCopyLabel = printDocumentLabel.orEmpty(),
            paymentTypeName = paymentTypeName, orderNote = partnerNoteTrim,
            partnerTaxNo = partnerTaxNo, partnerMol = partnerMol,
            vatIncluded = vatIncluded,
            templateType = OrderReceiptFormatter.ReceiptTemplateType.INVOICE)
    }

    /**
     * Builds the SALE payload with the document number and settlement amounts. It passes no
     * invoice number, copy label, partnerTaxNo or partnerMol.
     */
    private fun buildTradePayload(
        printer: OrdersViewModel.Companion.ResolvedThermalPrinter,
        dto: RegistrationDTO?,
        list: List<OrderRow>,
        discPct: Double,
        maxDiscountPercent: Double,
        nm: String?,
        docNum: Int?,
        partnerName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        vatIncluded: Boolean,
        note: String?,
        objectDisplayName: String?,
        paymentTypeName: String?,
        balance: Double?,
        paid: Double?,
    ): ByteArray = OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
        val paperWidthMm = printer.paperMm
        // Same note rule as the invoice: trimmed, and blank becomes null.
        val tradeNoteTrim = note?.trim()?.ifEmpty { null }
        // balance maps to unpaidAfterSettlement and paid maps to settlementPaidAmount, and either
        // may be null.
        OrderReceiptFormatter.buildEscPos(dto, list, discPct, maxDiscountPercent, nm.orEmpty(), docNum,
            partnerName, partnerBulstat, partnerCity, partnerAddress, paperWidthMm,
            objectDisplayName = objectDisplayName,
            paymentTypeName = paymentTypeName,
            orderNote = tradeNoteTrim,
            unpaidAfterSettlement = balance, settlementPaidAmount = paid,
            vatIncluded = vatIncluded,
            templateType = OrderReceiptFormatter.ReceiptTemplateType.SALE)
    }
}
