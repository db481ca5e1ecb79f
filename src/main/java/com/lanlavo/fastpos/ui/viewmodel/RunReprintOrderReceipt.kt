/*
 * Reprints a stored document as an ESC/POS receipt and reports the outcome through onFinished on
 * the main thread. When document printing is active, it reloads the document's rows and turns them
 * into printable lines. It then gathers the registration, seller, partner, object and open balance
 * for the header and footer. Finally it builds the printer bytes and sends them to the resolved
 * thermal printer. Each exit path calls exactly one of the three ReprintOrderReceipt runners
 * inside withContext(Dispatchers.Main).
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.SettingsDiagnostics
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reprints the receipt of an existing document on the configured thermal printer.
 * Rows are loaded from the offline store in explicit offline mode, otherwise from the server;
 * the given rows are used when nothing is loaded.
 */
suspend fun OrdersViewModel.runReprintOrderReceipt(
    app: Context,
    operationRows: List<OperationDTO>,
    documentNumber: Int,
    printedAt: LocalDateTime,
    partnerCompanyName: String?,
    onFinished: (String) -> Unit,
) {
    val sharedPrefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val prefs = AppUserPreferences.prefs(app)
    // When document printing is off, nothing is loaded and only the empty runner is reported.
    if (!OrdersViewModel.isDocumentPrintActive(prefs)) {
        withContext(Dispatchers.Main) { ReprintOrderReceiptEmpty(onFinished).run() }
        return
    }
    val printer = OrdersViewModel.resolveThermalPrinter(prefs)!!
    // The first given row sets the operation type, or 2 when the list is empty; this type drives
    // the reload query and later decides whether a balance is fetched.
    val documentOperationType = operationRows.firstOrNull()?.operationType ?: 2

    val freshRows =
        if (OfflineConnectionMode.isExplicitOffline(app)) {
            val repo = OfflineRepository.get(app)
            repo.localDocumentOperations(documentNumber, documentOperationType)
                .ifEmpty { operationRows }
        } else {
            // A thrown exception, a non-success response or an empty body all fall back to the
            // caller's rows, so a reprint still prints when the server is unreachable.
            runCatching {
                val fetched =
                    api.getOperations(
                        operationType = documentOperationType,
                        documentNumber = documentNumber,
                        pageSize = 2000,
                    )
                if (fetched.isSuccessful) {
                    fetched.body().orEmpty().ifEmpty { operationRows }
                } else {
                    operationRows
                }
            }.getOrDefault(operationRows)
        }

    // Rows with quantity 0 or less are dropped; if none remain, the done runner is reported and
    // nothing is sent.
    val linesForPrint =
        freshRows.map { operationDtoToOrderRow(it) }.filter { it.quantity > 0.0 }
    if (linesForPrint.isEmpty()) {
        withContext(Dispatchers.Main) { ReprintOrderReceiptDone(onFinished).run() }
        return
    }
    val distinctLineNotes =
        linesForPrint.mapNotNull { it.lineNote?.trim()?.takeIf { n -> n.isNotEmpty() } }.distinct()
    // A line note shared by all rows is printed once as the document note instead of per line.
    val linesForReceipt =
        when {
            // Rows without a note are ignored here, so notes "cold", none and "cold" count as one
            // shared note: all line notes are cleared and "cold" becomes the document note.
            // Otherwise lines keep their notes, and the first non-blank row note is used only when
            // no line has a line note.
            linesForPrint.size <= 1 || distinctLineNotes.size != 1 ->
                linesForPrint to
                    if (linesForPrint.any { !it.lineNote.isNullOrBlank() }) null
                    else freshRows.asSequence().mapNotNull { it.note?.trim()?.takeIf { n -> n.isNotEmpty() } }.firstOrNull()
            else -> {
                val commonLineNote = distinctLineNotes.first()
                linesForPrint.map { it.copy(lineNote = null) } to commonLineNote
            }
        }
    val (receiptLineRows, receiptDocumentNote) = linesForReceipt

    val reg =
        runCatching {
            // A missing or blank value, or JSON that Gson cannot parse, leaves the registration
            // null.
            sharedPrefs.getString("registration_json", null)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { Gson().fromJson(it, RegistrationDTO::class.java) }
        }.getOrNull()
    val firstOp = freshRows.firstOrNull()

    // The seller comes from userName2, then userName, then the stored user_name, and is an empty
    // string when none is set.
    val documentSeller =
        firstOp?.userName2?.trim()?.takeIf { it.isNotEmpty() }
            ?: firstOp?.userName?.trim()?.takeIf { it.isNotEmpty() }
            ?: sharedPrefs.getString("user_name", "").orEmpty()
    // The stored limit is clamped, so 150 becomes 100 and -5 becomes 0.
    val maxDiscountPercent =
        sharedPrefs.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
    val vatInclusive = sharedPrefs.getBoolean("vat_included", true)

    // The operation's partner data takes priority; the caller's company name is used only when the
    // operation yields none.
    val partnerName = partnerCompanyForReceiptFromOperation(firstOp) ?: partnerCompanyName?.trim()?.takeIf { it.isNotEmpty() }
    val receiptPartnerBulstat = firstOp?.partnerBulstat?.trim()?.takeIf { it.isNotEmpty() }
    val receiptPartnerCity = partnerCityForReceiptFromOperation(firstOp)
    val receiptPartnerAddress = partnerAddressForReceiptFromOperation(firstOp)
    val reprintObjectName =
        firstOp?.objectName2?.trim()?.takeIf { it.isNotEmpty() }
            ?: firstOp?.objectName?.trim()?.takeIf { it.isNotEmpty() }

    val reprintIsOperationTypeOne = documentOperationType == 1
    val reprintPartnerId = firstOp?.partnerId ?: 0
    val reprintObjectId = firstOp?.objectId
    // An open balance is looked up only for operation types other than 1 and positive partner ids;
    // a failed lookup gives null, and the receipt is built without it.
    val reprintAppBalance =
        if (!reprintIsOperationTypeOne && reprintPartnerId > 0) {
            runCatching {
                fetchPartnerOpenBalance(reprintPartnerId, reprintObjectId).toDouble()
            }.getOrNull()
        } else {
            null
        }

    val bytes = OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
        // The Manager's line prices are net of the line discount already.
        OrderReceiptFormatter.buildEscPos(
            registration = reg,
            rows = receiptLineRows,
            documentDiscountPercent = 0.0,
            maxDiscountPercent = maxDiscountPercent,
            userName = documentSeller,
            documentNumber = documentNumber,
            partnerCompanyName = partnerName,
            partnerBulstat = receiptPartnerBulstat,
            partnerCity = receiptPartnerCity,
            partnerAddress = receiptPartnerAddress,
            paperWidthMm = printer.paperMm,
            printedAt = printedAt,
            vatIncluded = vatInclusive,
            orderNote = receiptDocumentNote,
            pricesAlreadyDiscounted = true,
            templateType = OrderReceiptFormatter.ReceiptTemplateType.SALE,
            objectDisplayName = reprintObjectName,
            unpaidAfterSettlement = reprintAppBalance,
        )
    }
    // Transport type, address and protocol all come from the same resolved printer as the paper
    // width and code page.
    val res =
        SettingsDiagnostics.sendThermalEscPos(
            app,
            printer.type,
            printer.address,
            bytes,
            printer.protocol,
        )
    // The send result, with null turned into an empty string, goes to the failure runner on the
    // main thread.
    withContext(Dispatchers.Main) { ReprintOrderReceiptFailure(onFinished, res.orEmpty()).run() }
}
