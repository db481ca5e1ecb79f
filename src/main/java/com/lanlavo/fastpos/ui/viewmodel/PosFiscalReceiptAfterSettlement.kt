/*
 * Talks to the fiscal printer after a POS sale's payment. queryFiscalDeviceIdentifiersImpl binds
 * the printer from its stored settings and reads its serial and fiscal memory numbers.
 * printPosFiscalReceiptAfterSettlementImpl asks for Manager reachability and the device id in
 * parallel, then loads the sale's lines online or from the local outbox. It allocates a UNP,
 * builds and prints the receipt, commits the UNP, and records the receipt on the Manager or queues
 * the record. All device and network work runs on Dispatchers.IO.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.FiscalSaleDocumentBuilder
import com.lanlavo.fastpos.util.FiscalUnpAllocator
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fiscal.FiscalPrintResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Binds the stored fiscal printer (it may have changed in the settings) and asks it for its numbers. */
internal suspend fun OrdersViewModel.queryFiscalDeviceIdentifiersImpl(): OrdersViewModel.FiscalDeviceIdQuery {
    // Without an application context, the missing context is reported as the query's error and
    // nothing is asked of the device.
    val ctx = appContext ?: return OrdersViewModel.FiscalDeviceIdQuery(null, null, "Няма контекст на приложението.")
    return withContext(Dispatchers.IO) {
        fiscalDeviceService.bindAndroidContext(ctx)
        // The config is reloaded on every call, so a printer changed in the settings is used from
        // this query on.
        fiscalDeviceService.rebindConfig(FiscalDevicePreferences.load(ctx))
        fiscalDeviceService.queryDeviceIdentifiers().fold(
            onSuccess = { (serial, fm) ->
                OrdersViewModel.FiscalDeviceIdQuery(serial.ifBlank { null }, fm.ifBlank { null }, null)
            },
            onFailure = { OrdersViewModel.FiscalDeviceIdQuery(null, null, it.message) },
        )
    }
}

/**
 * The POS sale's fiscal receipt after its payment: the sale's lines (from the Manager, else the
 * offline outbox) for the paid amount and payment kind, under a UNP from the Manager (a local one
 * when it can't be reached); the printed receipt is then recorded on the Manager (else queued).
 */
internal suspend fun OrdersViewModel.printPosFiscalReceiptAfterSettlementImpl(
    operationType: Int,
    documentNumber: Int,
    paymentMethod: Int,
    paymentTypeId: Int,
    printedAmount: Double,
    userId: Int,
    objectId: Int,
): Result<FiscalPrintResult> {
    // Both checks fail fast with a Result failure before any device or network work starts.
    val ctx = appContext ?: return Result.failure(IllegalStateException("Няма контекст на приложението."))
    val config = FiscalDevicePreferences.load(ctx)?.takeIf { it.isConfigured() }
        ?: return Result.failure(IllegalStateException("Няма конфигурирано фискално устройство."))
    return withContext(Dispatchers.IO) {
        // Everything below, including the error() calls, ends as a Result failure rather than an
        // exception to the caller.
        runCatching {
            val explicitOffline = OfflineConnectionMode.isExplicitOffline(ctx)
            // The reachability check and the device query run at the same time; the first pair
            // element is used as the online flag.
            val (online, device) = coroutineScope {
                val manager = async { SettlementManagerDeferred(explicitOffline, ctx) }
                val device = async { SettlementDeviceDeferred() }
                manager.await() to device.await()
            }
            // Without a device serial the receipt cannot be printed; the device's own error
            // message is preferred.
            val ecrId = device.ecrId ?: error(device.error ?: "Липсва сериен № на фискалното устройство.")
            // Manager lines are used only when online and non-empty; otherwise the outbox's local
            // lines for the number and type are used.
            val operations = (if (online) api.getOperations(operationType, documentNumber, objectId = objectId).body() else null)
                ?.takeIf { it.isNotEmpty() }
                ?: OfflineRepository.get(ctx).localDocumentOperations(documentNumber, operationType)
            if (operations.isEmpty()) error("Няма редове на документ № $documentNumber за фискален бон.")
            // The UNP comes from the Manager when online, else a local one; it is committed only
            // after printing.
            val unp = FiscalUnpAllocator.allocate(ctx, api, userId, ecrId, online)
            val document = FiscalSaleDocumentBuilder.build(
                config = config,
                rows = operations.map { operationDtoToOrderRow(it) },
                documentDiscountPercent = 0.0,
                maxDiscountPercent = 100.0,
                vatIncluded = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("vat_included", true),
                paymentTypeId = paymentTypeId,
                paymentMethod = paymentMethod,
                documentNumber = documentNumber,
                settlementAmount = printedAmount,
                partnerName = operations.first().partnerName,
                uniqueSaleNumber = unp.response.unp,
                documentDate = operations.first().date?.take(10),
                devicePrintColumns = fiscalDeviceService.devicePrintColumns(),
            )
            // getOrThrow stops here on a print failure, so commit and recording never run for an
            // unprinted receipt.
            val printed = fiscalDeviceService.printFiscalReceipt(document).getOrThrow()
            unp.commit()
            val record = RecordEcrReceiptRequestDTO(
                operationType = operationType,
                documentNumber = documentNumber,
                userId = userId,
                objectId = objectId,
                ecrId = unp.response.ecrId,
                unpCounter = unp.response.unpCounter,
                unpDescription = unp.response.unp,
                receiptId = printed.fiscalReceiptNumber?.toLongOrNull() ?: 0L,
                receiptDate = printed.receiptDate,
                total = document.payments.sumOf { it.amount }.toDouble(),
            )
            // The receipt is printed already: a record the Manager refuses waits in the outbox.
            val recorded = online && runCatching { api.recordEcrReceipt(record).isSuccessful }.getOrDefault(false)
            // Offline, refused and failed records all go to the outbox, and the printed result is
            // still returned as success.
            if (!recorded) OfflineRepository.get(ctx).enqueueFiscalEcrReceipt(record)
            printed
        }
    }
}
