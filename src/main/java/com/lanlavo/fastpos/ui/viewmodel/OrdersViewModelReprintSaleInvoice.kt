/*
 * Reprints a sale invoice on the configured thermal printer as two ESC/POS payloads, an original
 * and a copy. It stops early and calls back on the main thread when document printing is off, no
 * printer resolves, or no rows with positive quantity remain. Rows come first from operations
 * fetched for the sales refs that match the invoice number, then from the caller's rows, and last
 * from a loader that also supplies the operation used for operator, partner and object fields.
 * Settings are read from the "app_settings" preferences and from the document preferences.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OrdersViewModel.reprintSaleInvoice(
    app: Context,
    operationRows: List<OperationDTO>,
    invoiceNumber: String,
    documentNumber: Int,
    onFinished: (String) -> Unit
) {
    val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val documentPrefs = AppUserPreferences.prefs(app)
    if (!OrdersViewModel.isDocumentPrintActive(documentPrefs)) {
        withContext(Dispatchers.Main) { reprintEmptyFinished(onFinished) }
        return
    }
    val printer = OrdersViewModel.resolveThermalPrinter(documentPrefs)
    if (printer == null) {
        withContext(Dispatchers.Main) { reprintPrinterChosenFinished(onFinished) }
        return
    }
    val firstOp = operationRows.firstOrNull()
    // With no rows passed in, operation type 2 is used for the catalog lookup.
    val operationTypeForCatalog = firstOp?.operationType ?: 2
    // Object ids of zero or below, including the -1 default, become null.
    val objectId = prefs.getInt("object_id", -1).takeIf { it > 0 }
    val salesRefs = resolveSalesRefsForInvoiceNumber(
        invoiceNumber,
        objectId,
        operationTypeForCatalog,
        documentNumber
    )
    val fullRows = fetchOperationRowsForInvoiceSales(salesRefs)
    // Fetched rows take precedence, and the caller's rows are used only when the fetch returns
    // none.
    val mergeSource = fullRows.ifEmpty { operationRows }
    val mergedOrderRows = mergeSource
        .map { operationDtoToOrderRow(it) }
        .filter { it.quantity > 0.0 }
    var fallbackOp: OperationDTO? = null
    // The loader runs only when no merged row has a positive quantity, and the operation it
    // returns then takes priority as the source operation.
    val orderRows = mergedOrderRows.ifEmpty {
        val loaded = loadOrderRowsAndFirstOperationForSales(salesRefs)
        fallbackOp = loaded.second
        loaded.first.filter { it.quantity > 0.0 }
    }
    if (orderRows.isEmpty()) {
        withContext(Dispatchers.Main) { reprintDoneFinished(onFinished) }
        return
    }
    val sourceOp = fallbackOp ?: mergeSource.firstOrNull() ?: operationRows.firstOrNull()
    // Blank names are skipped, so the order is userName2, then userName, then the stored
    // user_name, ending with an empty string.
    val operator =
        sourceOp?.userName2?.trim()?.takeIf { it.isNotEmpty() }
            ?: sourceOp?.userName?.trim()?.takeIf { it.isNotEmpty() }
            ?: prefs.getString("user_name", "")
            ?: ""
    val vatIncluded = prefs.getBoolean("vat_included", true)
    // For example, a stored 150 becomes 100.0 and a stored -5 becomes 0.0.
    val maxDiscountPercent = prefs.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
    // Missing, blank or malformed JSON leaves the registration null instead of throwing.
    val registration = runCatching {
        val registrationJson = prefs.getString("registration_json", null)?.trim().orEmpty()
        if (registrationJson.isEmpty()) null else Gson().fromJson(registrationJson, RegistrationDTO::class.java)
    }.getOrNull()

    // This is called twice, and the two payloads differ only in the copy label; prices count as
    // already discounted, so no document discount is added.
    fun buildPayload(suffix: String): ByteArray {
        return OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
            val partnerCompany = partnerCompanyForReceiptFromOperation(sourceOp)
            val partnerUic = sourceOp?.partnerBulstat?.trim()?.takeIf { it.isNotEmpty() }
            val partnerCity = partnerCityForReceiptFromOperation(sourceOp)
            val partnerAddress = partnerAddressForReceiptFromOperation(sourceOp)
            OrderReceiptFormatter.buildEscPos(
                registration = registration,
                rows = orderRows,
                documentDiscountPercent = 0.0,
                maxDiscountPercent = maxDiscountPercent,
                userName = operator,
                documentNumber = null,
                partnerCompanyName = partnerCompany,
                partnerBulstat = partnerUic,
                partnerCity = partnerCity,
                partnerAddress = partnerAddress,
                paperWidthMm = printer.paperMm,
                printedAt = null,
                vatIncluded = vatIncluded,
                orderNote = null,
                pricesAlreadyDiscounted = true,
                templateType = OrderReceiptFormatter.ReceiptTemplateType.INVOICE,
                objectDisplayName = sourceOp?.objectName2?.trim()?.takeIf { it.isNotEmpty() }
                    ?: sourceOp?.objectName?.trim()?.takeIf { it.isNotEmpty() },
                invoiceNumberText = invoiceNumber,
                partnerTaxNo = partnerTaxNoForReceiptFromOperation(sourceOp),
                partnerMol = partnerMolForReceiptFromOperation(sourceOp),
                invoiceCopyLabel = suffix
            )
        }
    }
    val ok = SettingsDiagnostics.sendThermalEscPosDual(
        app = app,
        connectionType = printer.type,
        address = printer.address,
        dataOriginal = buildPayload("Оригинал"),
        dataCopy = buildPayload("Копие"),
        protocol = printer.protocol
    )
    // The finisher runs whatever the send returned, receiving that text or an empty string when it
    // is null.
    withContext(Dispatchers.Main) { reprintErrorFinished(onFinished, ok.orEmpty()) }
}
