/*
 * Lists a partner's uninvoiced documents, issues a sales invoice and prints it, and registers a
 * supplier's invoice for deliveries. Each path first asks invoicingOffline whether to queue the
 * job in the outbox (OfflineRepository) or to call the Manager api. The two launched jobs run on
 * Dispatchers.IO. They return results only through onSuccess and onError, which are always invoked
 * on Dispatchers.Main. For the fiscal device, the buyer is validated before any invoice request is
 * made, so a refused BULSTAT never leaves an issued invoice behind.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastpos.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.FiscalSaleDocumentBuilder
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.PrintChannel
import com.lanlavo.fastpos.util.PrintChannelResolver
import com.lanlavo.fiscal.FiscalDeviceService
import com.lanlavo.fiscal.FiscalInvoiceBuyer
import com.lanlavo.fiscal.FiscalInvoiceDocument
import com.lanlavo.fiscal.FiscalReceiptPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The print-after-save key of invoicing (PrintOnSaveChannels). */
internal const val PRINT_ON_SAVE_INVOICING = "print_on_save_invoicing"

/** Offline by the user's choice, or the Manager does not answer: the outbox takes the job. */
private suspend fun OrdersViewModel.invoicingOffline(ctx: Context): Boolean =
    OfflineConnectionMode.isExplicitOffline(ctx) || !isManagerReachableQuick(ctx)

/**
 * The partner's documents without an invoice: the Manager's, with those still waiting in the
 * outbox (a sale invoiced there is left out, a delivery whose supplier invoice is queued shows as
 * received); offline the outbox's alone.
 */
internal suspend fun OrdersViewModel.loadUninvoicedDocumentsImpl(
    ctx: Context,
    partnerId: Int,
    objectId: Int,
    userId: Int,
    kind: String,
): List<UninvoicedSaleDTO> = withContext(Dispatchers.IO) {
    // Outbox documents come first, and distinctBy keeps the first occurrence. A document that is
    // both queued locally and reported by the Manager therefore keeps its local version.
    val repo = OfflineRepository.get(ctx)
    // For the deliveries kind, deliveries whose supplier invoice is already registered in the
    // outbox are added; other kinds add nothing here.
    val local = repo.localUninvoicedSales(partnerId, objectId, kind) +
        if (kind == "deliveries") repo.localReceivedDeliveryInvoices(partnerId, objectId) else emptyList()
    // Offline, the Manager is not asked at all, so the result is the outbox's list alone.
    val remote = if (invoicingOffline(ctx)) {
        emptyList()
    } else {
        val resp = api.getUninvoicedSales(partnerId, objectId, userId, kind)
        // A failed response throws IllegalStateException with the HTTP code, so the caller sees an
        // exception rather than an empty list.
        if (!resp.isSuccessful) error("Грешка при зареждане на документите: HTTP ${resp.code()}")
        // Keys are (operationType, documentNumber) pairs of invoices still waiting in the outbox
        // for this kind.
        val pending = repo.pendingInvoiceDocKeys(kind)
        resp.body().orEmpty().mapNotNull { doc ->
            when {
                (doc.operationType to doc.documentNumber) !in pending -> doc
                // Example: with pending = {(2, 17)}, the Manager's document (2, 17) becomes
                // invoiceReceived = true for deliveries and is dropped for any other kind, while
                // (2, 18) passes unchanged.
                kind == "deliveries" -> doc.copy(invoiceReceived = true)
                else -> null
            }
        }
    }
    (local + remote).distinctBy { it.operationType to it.documentNumber }
}

/**
 * Issues one invoice for [sales] of [partner]: on the Manager under the number it gives next, or
 * offline under the outbox's own counter. Then prints it on [chosenChannel], or where the
 * print-after-save settings of invoicing send it when the user was not asked: original and copy on
 * the thermal printer (with the trade document), or on the fiscal device.
 */
internal fun OrdersViewModel.issueInvoiceImpl(
    ctx: Context,
    partner: PartnerDTO,
    objectId: Int,
    userId: Int,
    sales: List<UninvoicedSaleDTO>,
    paymentType: Int?,
    chosenChannel: PrintChannel?,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // All work, network calls included, runs on IO; every callback switches to Main first.
    viewModelScope.launch(Dispatchers.IO) {
        // The mode is decided once here, so the payment-type lookup, the print channel and the
        // issue path all follow the same choice.
        val offline = invoicingOffline(ctx)
        val refs = sales.map { InvoiceSaleRefDTO(it.operationType, it.documentNumber) }
        // The sales' own payment type when they agree on one; else the Manager (or the upload)
        // takes the one their settlements were paid with.
        val knownPaymentType = paymentType ?: sales.mapNotNull { it.paymentType }.distinct().singleOrNull()
        // The payment-type list is read only online, and any failure leaves payment null. With no
        // known type, the lookup uses id 1.
        val payment = if (offline) null else runCatching { api.getPaymentTypes(userId).body() }.getOrNull()
            ?.firstOrNull { it.id == (knownPaymentType ?: 1) }
        // A channel the user chose wins. Otherwise the print-after-save settings decide from the
        // payment method (or the type id) and the name, and a null result means nothing is
        // printed.
        val channel = chosenChannel ?: PrintChannelResolver.resolveAuto(
            ctx, PRINT_ON_SAVE_INVOICING, payment?.paymentMethod ?: (knownPaymentType ?: 1), payment?.name,
        )
        val buyer = FiscalInvoiceBuyer(
            buyerName = partner.company,
            bulstat = partner.bulstat.orEmpty(),
            vatNumber = partner.taxNo.orEmpty(),
            addressLine1 = partner.address.orEmpty(),
            addressLine2 = partner.city.orEmpty(),
            mol = partner.mol.orEmpty(),
        )
        // A fiscal invoice needs the buyer's valid BULSTAT: checked before the invoice is issued,
        // so none is issued that the device then refuses.
        if (channel == PrintChannel.FISCAL) {
            // validateInvoiceBuyer signals an invalid buyer by throwing. Its message is shown, or
            // a fixed text when it has none.
            val bulstatError = runCatching { FiscalReceiptPrinter.validateInvoiceBuyer(buyer) }.exceptionOrNull()
            if (bulstatError != null) {
                withContext(Dispatchers.Main) {
                    reportInvoiceAndPrintBulstatError(onError, bulstatError.message ?: "Невалиден ЕИК на клиента.")
                }
                // Returning here means no invoice request has been sent or queued.
                return@launch
            }
        }
        val request = CreateInvoiceRequestDTO(
            partnerId = partner.id,
            objectId = objectId,
            userId = userId,
            operatorId = userId,
            paymentType = knownPaymentType ?: 1,
            useSettlementPaymentType = knownPaymentType == null,
            recipient = partner.mol.orEmpty(),
            sales = refs,
        )
        // Any exception from either branch, such as a network failure, is reported through
        // InvoiceErrorNotice and ends the job without printing.
        val invoiceNo = try {
            if (offline) {
                OfflineRepository.get(ctx).enqueueInvoice(request)
            } else {
                // The number the Manager gives next is sent as requestedInvoiceNumber; an empty
                // body sends null.
                val next = api.getNextInvoiceNumber(objectId, userId).body()?.invoiceNumber
                val resp = api.createInvoice(request.copy(requestedInvoiceNumber = next))
                val body = resp.body()
                // A non-success status or an empty body ends the job with the HTTP error notice
                // and its error text, and nothing is printed.
                if (!resp.isSuccessful || body == null) {
                    val err = resp.errorBody()?.string().orEmpty()
                    withContext(Dispatchers.Main) { InvoiceHttpErrorNotice(onError, resp, err).report() }
                    return@launch
                }
                body.invoiceNumber
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { InvoiceErrorNotice(onError, e).report() }
            return@launch
        }
        // Success is reported before printing, so a later print failure only adds an error notice
        // and never undoes the issued invoice.
        withContext(Dispatchers.Main) { InvoiceIssuedNotice(onSuccess, invoiceNo).report() }
        if (channel == null) return@launch
        // Lines are reloaded from the invoiced documents and only positive quantities are printed;
        // if none are left, nothing prints.
        val rows = loadOrderRowsAndFirstOperationForSales(refs).first.filter { it.quantity > 0.0 }
        if (rows.isEmpty()) return@launch
        val appPrefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val vatIncluded = appPrefs.getBoolean("vat_included", true)
        // The stored limit is clamped to 0..100, e.g. a saved 120 is used as 100.
        val maxDiscountPercent = appPrefs.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
        when (channel) {
            PrintChannel.THERMAL -> {
                // Without a resolved thermal printer the job ends quietly, and the invoice stays
                // issued.
                val rp = OrdersViewModel.resolveThermalPrinter(AppUserPreferences.prefs(ctx)) ?: return@launch
                // No document discount is applied, and the first referenced sale's number is
                // printed as the trade document number.
                ThermalInvoiceAndTradePrint(
                    ctx = ctx,
                    rp = rp,
                    prefs = appPrefs,
                    rows = rows,
                    partnerName = partner.company,
                    receiptUserName = null,
                    partnerBulstat = partner.bulstat,
                    partnerCity = partner.city,
                    partnerAddress = partner.address,
                    documentDiscountPercent = 0.0,
                    vatIncluded = vatIncluded,
                    note = "",
                    objectDisplayName = appPrefs.getString("object_name", null),
                    invoiceNumberText = invoiceNo,
                    paymentTypeName = payment?.name,
                    partnerId = partner.id,
                    unpaidAfterSettlement = null,
                    objectIdForBalance = objectId,
                    partnerTaxNo = partner.taxNo,
                    partnerMol = partner.mol,
                    settlementPaidAmount = null,
                    documentNumber = refs.first().documentNumber,
                    model = this@issueInvoiceImpl,
                    maxDiscountPercent = maxDiscountPercent,
                ).run()
            }
            PrintChannel.FISCAL -> {
                // Every fiscal step, from loading the configuration to printFiscalInvoice, sits
                // inside runCatching. Any failure therefore becomes one PrintFailureNotice that
                // carries the invoice number.
                val printed = runCatching {
                    // A missing or unconfigured device throws here and is reported like any other
                    // print failure.
                    val config = FiscalDevicePreferences.load(ctx)?.takeIf { it.isConfigured() }
                        ?: error("Няма конфигурирано фискално устройство.")
                    // Context and configuration are bound before devicePrintColumns and
                    // printFiscalInvoice are called on the service.
                    val service = FiscalDeviceService().apply {
                        bindAndroidContext(ctx)
                        bindConfig(config)
                    }
                    val sale = FiscalSaleDocumentBuilder.build(
                        config = config,
                        rows = rows,
                        documentDiscountPercent = 0.0,
                        maxDiscountPercent = maxDiscountPercent,
                        vatIncluded = vatIncluded,
                        paymentTypeId = knownPaymentType ?: 1,
                        paymentMethod = payment?.paymentMethod ?: (knownPaymentType ?: 1),
                        documentNumber = refs.first().documentNumber,
                        partnerName = partner.company,
                        invoiceBuyer = buyer,
                        invoiceNumber = invoiceNo,
                        devicePrintColumns = service.devicePrintColumns(),
                    )
                    // getOrThrow turns a failed print result into an exception, so the surrounding
                    // runCatching records it.
                    service.printFiscalInvoice(
                        FiscalInvoiceDocument(sale, buyer.bulstat, buyer.buyerName, buyer.addressLine1, buyer.mol),
                    ).getOrThrow()
                }
                printed.exceptionOrNull()?.let { err ->
                    withContext(Dispatchers.Main) { PrintFailureNotice(onError, invoiceNo, err).report() }
                }
            }
        }
    }
}

/**
 * Registers the supplier's invoice [invoiceNumber] for [deliveries]: on the Manager, or queued in
 * the outbox offline (or when the Manager can't be reached).
 */
internal fun OrdersViewModel.receiveDeliveryInvoiceImpl(
    ctx: Context,
    partnerId: Int,
    objectId: Int,
    userId: Int,
    invoiceNumber: String,
    deliveries: List<UninvoicedSaleDTO>,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
) {
    viewModelScope.launch(Dispatchers.IO) {
        val request = CreateDeliveryInvoiceReceiptRequestDTO(
            partnerId = partnerId,
            objectId = objectId,
            userId = userId,
            invoiceNumber = invoiceNumber.trim(),
            deliveries = deliveries.map { InvoiceSaleRefDTO(it.operationType, it.documentNumber) },
        )
        // Each branch yields one Runnable notice, so the single switch to Main below runs exactly
        // one callback.
        val done: Runnable = try {
            // Offline, success is reported from the queued request itself, with no number from the
            // Manager.
            if (invoicingOffline(ctx)) {
                OfflineRepository.get(ctx).enqueueDeliveryInvoice(request)
                ReceiveDeliveryInvoiceRequestSuccess(onSuccess, request)
            } else {
                val resp = api.receiveDeliveryInvoice(request)
                val body = resp.body()
                // Success needs both a successful status and a body; the number shown is the one
                // the Manager returns.
                if (resp.isSuccessful && body != null) {
                    ReceiveDeliveryInvoiceSuccessNumber(onSuccess, body.invoiceNumber)
                } else {
                    ReceiveDeliveryInvoiceHttpError(onError, resp, resp.errorBody()?.string().orEmpty())
                }
            }
        } catch (e: Exception) {
            // Any thrown exception, including one from enqueueing offline, becomes the failure
            // notice.
            ReceiveDeliveryInvoiceFailure(onError, e)
        }
        withContext(Dispatchers.Main) { done.run() }
    }
}
