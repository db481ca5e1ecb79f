/*
 * Supports the storno's print and credit-note steps after its payment. It finds the sale a saved
 * storno reverses, prints the fiscal storno receipt, and loads or refreshes the fiscal-bon form
 * from the source receipt and the device identifiers. It also issues a credit note on the server
 * and prints that note as two non-fiscal copies. Every device step rebinds the stored fiscal
 * configuration first and runs on the IO dispatcher. Callbacks for the UI are invoked on the main
 * thread.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastpos.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.FiscalStornoDocumentBuilder
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.StornoFiscalBonFormData
import com.lanlavo.fastpos.util.StornoFiscalBonUnpHelper
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPrintResult
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The sale a storno reverses: its lines name it (src_doc_id); the Manager's sales meta adds its marks. */
internal suspend fun OrdersViewModel.resolveStornoSourceSalePickImpl(
    stornoDocumentNumber: Int,
    objectId: Int,
    displayPartnerId: Int,
): StornoCreditSalePickUi? {
    // The source sale is the first positive src_doc_id among the storno's lines; without one there
    // is no source and null is returned.
    val source = loadStornoOperationsForPrint(stornoDocumentNumber, objectId.takeIf { it > 0 })
        .firstNotNullOfOrNull { it.srcDocId?.takeIf { id -> id > 0 } } ?: return null
    val meta = runCatching {
        // Meta is best effort; a non-positive display partner id accepts the first entry for any
        // partner.
        api.getSaleDocumentsMeta(objectId = objectId.takeIf { it > 0 }, documentNumber = source).body().orEmpty()
    }.getOrDefault(emptyList()).firstOrNull { displayPartnerId <= 0 || it.partnerId == displayPartnerId }
    return StornoCreditSalePickUi(
        documentNumber = source,
        operationType = meta?.operationType ?: 2,
        docDate = meta?.documentDate,
        userRealTime = meta?.userRealTime,
        totalSum = meta?.documentTotal ?: 0.0,
        invoiceNumber = meta?.invoiceNumber,
        hasInvoice = meta?.hasInvoice == true,
        hasFiscalBon = meta?.hasFiscalBon == true,
    )
}

/** The stored fiscal printer bound again (it may have changed in the settings); null when none is set up. */
private suspend fun OrdersViewModel.boundFiscalConfig(ctx: Context) =
    FiscalDevicePreferences.load(ctx)?.takeIf { it.isConfigured() }?.also {
        // The device is rebound on every call, so settings changed since the last print take
        // effect.
        fiscalDeviceService.bindAndroidContext(ctx)
        fiscalDeviceService.rebindConfig(it)
    }

/**
 * Prints the storno fiscal receipt, which needs the original bon's form data, and reports the
 * printer's result; a missing context, form or configured device gives a failure instead of an
 * exception.
 */
internal suspend fun OrdersViewModel.performFiscalStornoPrintImpl(
    rows: List<OrderRow>,
    documentDiscountPercent: Double,
    vatIncluded: Boolean,
    maxDiscountPercent: Double,
    paymentMethod: Int,
    paymentTypeId: Int,
    stornoFiscalBonForm: StornoFiscalBonFormData?,
    linkedCreditNoteDocumentNumber: String?,
    skipSuccessFeedback: Boolean,
    documentNumber: Int?,
    documentDate: String?,
): Result<FiscalPrintResult> {
    val ctx = appContext ?: return Result.failure(IllegalStateException("Няма контекст на приложението."))
    val form = stornoFiscalBonForm ?: return Result.failure(IllegalStateException("Липсват данните на оригиналния фискален бон."))
    // Device I/O runs on the IO dispatcher; runCatching turns a print failure from getOrThrow into
    // a failed Result.
    return withContext(Dispatchers.IO) {
        runCatching {
            val config = boundFiscalConfig(ctx) ?: error("Няма конфигурирано фискално устройство.")
            val document = FiscalStornoDocumentBuilder.build(
                config = config,
                rows = rows,
                documentDiscountPercent = documentDiscountPercent,
                maxDiscountPercent = maxDiscountPercent,
                vatIncluded = vatIncluded,
                paymentMethod = paymentMethod,
                paymentTypeId = paymentTypeId,
                stornoForm = form,
                creditNoteNumber = linkedCreditNoteDocumentNumber,
                documentNumber = documentNumber,
                documentDate = documentDate,
                pricesAlreadyDiscounted = false,
                devicePrintColumns = fiscalDeviceService.devicePrintColumns(),
            )
            fiscalDeviceService.printStorno(document).getOrThrow()
        }.onSuccess { printed ->
            if (!skipSuccessFeedback) withContext(Dispatchers.Main) { showSettlementFiscalBonToast(ctx, printed) }
        }
    }
}

/**
 * The storno fiscal-bon form: prefilled from the source receipt (the Manager's, else the local
 * cache of printed receipts) and the fiscal device's serial and fiscal memory numbers; without a
 * source receipt the device's numbers only, with the warning to fill the rest by hand.
 */
internal fun OrdersViewModel.loadStornoFiscalBonFormImpl(
    sourceOperationType: Int,
    sourceDocumentNumber: Int,
    onLoaded: (StornoFiscalBonFormData) -> Unit,
    onWarning: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // Without an application context, onError is called synchronously and nothing is launched.
    val ctx = appContext ?: return onError("Няма контекст на приложението.")
    viewModelScope.launch {
        try {
            val sourceResult = runCatching {
                val remote = if (OfflineConnectionMode.isExplicitOffline(ctx)) null else {
                    // The inner runCatching rethrows cancellation but turns other remote failures
                    // into null, so the local cache is tried next.
                    runCatching { api.getFiscalSourceReceipt(sourceOperationType, sourceDocumentNumber) }
                        .onFailure { if (it is CancellationException) throw it }
                        .getOrNull()?.let { if (it.isSuccessful) it.body() else null }
                }
                // When neither the server nor the cache has the receipt, the error makes
                // sourceResult fail, which leads to the manual form rather than onError.
                remote ?: OfflineRepository.get(ctx).localFiscalSourceReceipt(sourceOperationType, sourceDocumentNumber)
                    ?: error("Няма запис за фискален бон на продажба № $sourceDocumentNumber.")
            }
            val device = queryFiscalDeviceIdentifiers()
            // The hint is set only when the device gave no fiscal memory number, telling the user
            // to connect and refresh.
            val hint = StornoFiscalBonUnpHelper.FISCAL_MEMORY_NO_CONNECTION_HINT.takeIf { device.fiscalMemoryNumber == null }
            val source: FiscalSourceReceiptDTO? = sourceResult.getOrNull()
            withContext(Dispatchers.Main) {
                if (source != null) {
                    // The sale's user code from the receipt is passed along with the device's
                    // identifiers to prefill the form.
                    val base = StornoFiscalBonUnpHelper.prefillFromSource(source, source.saleUserCode, device.ecrId, device.fiscalMemoryNumber)
                    if (hint == null) notifyStornoFiscalBonLoaded(onLoaded, base)
                    else notifyEnrichedStornoFiscalBonLoaded(onLoaded, base.copy(fiscalMemoryHint = hint))
                } else {
                    // Without a source receipt, only the device numbers are filled, normalised
                    // when present and empty otherwise.
                    val manual = StornoFiscalBonFormData(
                        fiscalMemoryNumber = device.fiscalMemoryNumber?.let { StornoFiscalBonUnpHelper.normalizeFiscalMemory(it) }.orEmpty(),
                        fiscalDeviceNumber = device.ecrId.orEmpty(),
                        fiscalMemoryHint = hint,
                    )
                    settleStornoFiscalBonWithManualData(onLoaded, manual, onWarning)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { reportStornoFiscalBonLoadError(onError, e) }
        }
    }
}

/**
 * Rereads the device's fiscal memory and device numbers into an existing form; if the device does
 * not answer, onError gets the device error or the connection hint.
 */
internal fun OrdersViewModel.refreshStornoFiscalBonFromDeviceImpl(
    form: StornoFiscalBonFormData,
    onLoaded: (StornoFiscalBonFormData) -> Unit,
    onError: (String) -> Unit,
) {
    viewModelScope.launch {
        val device = queryFiscalDeviceIdentifiers()
        val fm = device.fiscalMemoryNumber
        withContext(Dispatchers.Main) {
            if (fm == null) {
                RefreshStornoFiscalBonFailure(onError, Exception(device.error ?: StornoFiscalBonUnpHelper.FISCAL_MEMORY_NO_CONNECTION_HINT)).run()
            } else {
                // The form keeps its device number when the device reports none, and the hint is
                // cleared once a memory number is read.
                val updated = form.copy(
                    fiscalMemoryNumber = StornoFiscalBonUnpHelper.normalizeFiscalMemory(fm),
                    fiscalDeviceNumber = device.ecrId ?: form.fiscalDeviceNumber,
                    fiscalMemoryHint = null,
                )
                RefreshStornoFiscalBonSuccess(onLoaded, updated).run()
            }
        }
    }
}

/**
 * Asks the server to issue a credit note for storno document cnDocNo against the related invoice
 * and source sale; null means the call failed or the server answered not ok.
 */
internal suspend fun OrdersViewModel.performCreditNoteInvoiceIssueImpl(
    partnerId: Int,
    objectId: Int,
    userId: Int,
    cnDocNo: Int,
    paymentTypeId: Int,
    relatedInv: String,
    sourceSaleDoc: Int,
): OrdersViewModel.CreditNoteIssue? {
    val response = api.createCreditNote(
        CreateCreditNoteRequestDTO(
            partnerId = partnerId,
            objectId = objectId,
            userId = userId,
            operatorId = userId,
            paymentType = paymentTypeId,
            creditNote = InvoiceSaleRefDTO(34, cnDocNo),
            relatedInvoiceNumber = relatedInv,
            sourceSaleDocumentNumber = sourceSaleDoc,
            creditNoteDate = LocalDate.now().toString(),
        ),
    )
    val body = response.body()?.takeIf { response.isSuccessful && it.ok } ?: return null
    return OrdersViewModel.CreditNoteIssue(
        cnNo = body.creditNoteNumber,
        relatedForPrint = body.relatedInvoiceNumber.ifBlank { relatedInv }.ifBlank { null },
        relatedDateForPrint = parseCreditNoteApiDate(body.relatedInvoiceDate),
    )
}

/**
 * Prints the credit note as two non-fiscal copies on the fiscal device and returns the device's
 * text result.
 */
internal suspend fun OrdersViewModel.printCreditNoteOnFiscalDeviceImpl(
    rows: List<OrderRow>,
    snap: OrdersViewModel.DeferredSettlementReceiptPrint?,
    cnDocumentNo: String,
    relatedInvoiceForCreditNote: String?,
    relatedInvoiceDateForCreditNote: LocalDate?,
    orderPaymentTypeName: String,
    partnerTaxNumber: String,
    partnerMol: String,
): Result<String> {
    val ctx = appContext ?: return Result.failure(IllegalStateException("Няма контекст на приложението."))
    return withContext(Dispatchers.IO) {
        runCatching {
            val config = boundFiscalConfig(ctx) ?: error("Няма конфигурирано фискално устройство.")
            val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // A missing or unreadable registration JSON yields null instead of failing the print.
            val registration = runCatching {
                Gson().fromJson(prefs.getString("registration_json", null), RegistrationDTO::class.java)
            }.getOrNull()
            // The print columns are resolved once from the configuration and the device's columns,
            // and are used for both the text layout and the document.
            val columns = config.resolvePrintColumns(fiscalDeviceService.devicePrintColumns())
            // Both copies share one layout and differ only in their label; when snap is null the
            // defaults are no discount, a 100 percent cap and VAT-included prices.
            fun copy(label: String) = FiscalNonFiscalDocument(
                textLines = OrderReceiptFormatter.buildCreditNotePlainTextLines(
                    registration = registration,
                    rows = rows,
                    documentDiscountPercent = snap?.documentDiscountPercent ?: 0.0,
                    maxDiscountPercent = snap?.maxDiscountPercent ?: 100.0,
                    userName = snap?.operatorPrintName ?: prefs.getString("user_name", "").orEmpty(),
                    partnerCompanyName = snap?.partnerName,
                    partnerBulstat = snap?.partnerBulstat,
                    partnerCity = snap?.partnerCity,
                    partnerAddress = snap?.partnerAddress,
                    paperWidthMm = config.paperWidthMm,
                    vatIncluded = snap?.vatIncluded ?: true,
                    creditNoteNumber = cnDocumentNo,
                    relatedInvoiceNumber = relatedInvoiceForCreditNote.orEmpty(),
                    relatedInvoiceDate = relatedInvoiceDateForCreditNote ?: LocalDate.now(),
                    creditNoteDate = LocalDate.now(),
                    paymentTypeName = orderPaymentTypeName,
                    partnerTaxNo = partnerTaxNumber,
                    partnerMol = partnerMol,
                    copyLabel = label,
                    forFiscalDevice = true,
                    fiscalPrintColumns = columns,
                ),
                printColumns = columns,
                paperWidthMm = config.paperWidthMm,
            )
            // Both copies go in one device call, and a device failure becomes a failed Result.
            fiscalDeviceService.printSettlementNonFiscalInvoiceOnly(copy("ОРИГИНАЛ"), copy("КОПИЕ")).getOrThrow()
        }
    }
}
