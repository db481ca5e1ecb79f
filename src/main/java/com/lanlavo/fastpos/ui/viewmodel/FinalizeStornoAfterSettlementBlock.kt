/*
 * Finishes a storno document after its settlement by either queuing a thermal print or running a
 * fiscal storno print. Rows, partner and document data come from the deferred settlement print
 * intent when it matches this storno, and otherwise from storno operations loaded for the
 * document. An explicit print choice picks the channel; with a null choice, the planned scenario,
 * the intent and a stored preference flag decide between expense order and credit note. The
 * thermal path clears the shared settlement print state before queuing. The fiscal path clears it
 * only after a successful print.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.PrintChannel
import com.lanlavo.fastpos.util.StornoPostSettlementPrint
import com.lanlavo.fastpos.util.StornoPostSettlementScenario
import com.lanlavo.fastpos.util.StornoSettlementPrintChoice

/**
 * После расчёта по сторно: по выбору печати — термо (протокол или кредитно известие) либо фискальное сторно.
 */
internal suspend fun OrdersViewModel.finalizeStornoAfterSettlementBlock(
    stornoDocumentNumber: Int,
    partnerId: Int,
    objectId: Int?,
    printChoice: StornoSettlementPrintChoice?,
    settlementPaidAmount: Double?,
    paymentTypeName: String,
    paymentMethod: Int,
    paymentTypeId: Int,
) {
    // Zero or negative numbers throw IllegalArgumentException before any lookup happens.
    require(stornoDocumentNumber > 0) { "Невалиден номер на сторно." }
    // The intent is kept only when its operation type is 34 and its document number equals this
    // storno; otherwise it is null and every fallback below applies.
    val intent = deferredSettlementReceiptPrint
        ?.takeIf { it.operationType == 34 && it.documentNumber == stornoDocumentNumber }
    // A positive caller id wins, then the intent's positive id, else 0; for example partnerId 0
    // with intent partner 15 gives 15.
    val resolvedPartnerId = partnerId.takeIf { it > 0 }
        ?: intent?.partnerId?.takeIf { it > 0 }
        ?: 0
    // A null or non-positive objectId falls back to the intent's objectId, which may itself be
    // null.
    val resolvedObjectId = objectId?.takeIf { it > 0 } ?: intent?.objectId
    // Operations are loaded only when the intent has no rows; otherwise the list stays empty, so
    // head is null and every fallback that reads operations yields null.
    val operations = if (intent != null && intent.rows.isNotEmpty()) {
        emptyList()
    } else {
        loadStornoOperationsForPrint(stornoDocumentNumber, resolvedObjectId)
    }
    val rows = if (intent != null && intent.rows.isNotEmpty()) intent.rows else stornoOrderRowsFromOperations(operations)
    // Throws IllegalStateException when neither source gives rows, so nothing is printed and no
    // state is cleared.
    if (rows.isEmpty()) error("Няма редове за печат на сторно.")
    val head = operations.firstOrNull()
    val partnerFields = resolveReceiptPartnerForPrint(intent, head, resolvedPartnerId)
    // True only when the preferences are reachable and the flag is stored as true; a null
    // appContext gives false.
    val expenseOrder = appContext
        ?.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        ?.getBoolean("pending_complaint_protocol", false) == true
    val planned = intent?.stornoPostSettlementScenario
    // Computed only when the intent carries a planned scenario; a missing paid amount counts as
    // 0.0.
    val effectiveScenario = planned?.let {
        StornoPostSettlementPrint.effectiveScenario(it, settlementPaidAmount ?: 0.0)
    }
    val isExpenseOrder = when (printChoice) {
        StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL -> true
        StornoSettlementPrintChoice.FISCAL_STORNO_ONLY,
        StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU,
        StornoSettlementPrintChoice.FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE -> false
        StornoSettlementPrintChoice.THERMAL_CREDIT_NOTE_ONLY,
        StornoSettlementPrintChoice.EXPENSE_CASH_ORDER_THERMAL -> false
        // With no choice, the checks run in order, so scenario results beat the intent flag. For
        // example, with no intent and the flag set, effectiveScenario is null, which is not
        // STORNO_FISCAL_WITH_CREDIT_NOTE, so the result is true.
        null -> when {
            effectiveScenario == StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT -> false
            effectiveScenario == StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY -> true
            intent?.isComplaintProtocol == true -> true
            expenseOrder && effectiveScenario != StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE -> true
            else -> false
        }
    }
    // The intent's template wins outright. This fallback tests the planned scenario, not the
    // effective one, and every unmatched case ends in the complaint protocol.
    val templateType = intent?.receiptTemplateType
        ?: if (isExpenseOrder || planned == StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY) {
            OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL
        } else if (
            intent?.operationType == 27 ||
            planned == StornoPostSettlementScenario.CREDIT_NOTE_THERMAL ||
            planned == StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE
        ) {
            OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE
        } else {
            OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL
        }

    // Only the three fiscal choices print on the fiscal device. The thermal choices and a null
    // choice print thermally with the template resolved above.
    val channel = when (printChoice) {
        StornoSettlementPrintChoice.FISCAL_STORNO_ONLY,
        StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU,
        StornoSettlementPrintChoice.FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE -> PrintChannel.FISCAL
        StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL -> PrintChannel.THERMAL
        StornoSettlementPrintChoice.THERMAL_CREDIT_NOTE_ONLY,
        StornoSettlementPrintChoice.EXPENSE_CASH_ORDER_THERMAL -> PrintChannel.THERMAL
        null -> PrintChannel.THERMAL
    }

    // State is cleared before queuing, so a failure while queuing leaves it already cleared.
    if (channel == PrintChannel.THERMAL) {
        clearStornoSettlementPrintState()
        // Without an intent: no discount, VAT included, an empty note and a 100 percent discount
        // cap.
        val discountPercent = intent?.documentDiscountPercent ?: 0.0
        val vatIncluded = intent?.vatIncluded ?: true
        val documentNote = intent?.note ?: ""
        val clientName = partnerFields.name
        val bulstat = partnerFields.bulstat
        val clientCity = partnerFields.city
        val clientAddress = partnerFields.address
        val maxDiscount = intent?.maxDiscountPercent ?: 100.0
        // head is the same element as operations.firstOrNull(), so both fallbacks read one
        // operation: userName2 first, then userName.
        val operatorName = intent?.operatorPrintName
            ?: head?.userName2?.trim()?.takeIf { it.isNotEmpty() }
            ?: operations.firstOrNull()?.userName?.trim()?.takeIf { it.isNotEmpty() }
        // The location is looked up in the current new-order state by head's objectId before the
        // operation's own name fields are tried.
        val objectName = intent?.objectPrintName
            ?: locationDisplayForReceipt(
                head?.objectId?.let { oid -> _newOrderState.value.locations.find { it.id == oid } }
            )
            ?: head?.objectName2?.trim()?.takeIf { it.isNotEmpty() }
            ?: operations.firstOrNull()?.objectName?.trim()?.takeIf { it.isNotEmpty() }
        val printMode = OrdersViewModel.SubmitPrintMode.TRADE_DOCUMENT
        queueOrderThermalPrint(
            rows = rows,
            documentDiscountPercent = discountPercent,
            vatIncluded = vatIncluded,
            note = documentNote,
            documentNumber = stornoDocumentNumber,
            partnerName = clientName,
            partnerBulstat = bulstat,
            partnerCity = clientCity,
            partnerAddress = clientAddress,
            maxDiscountPercent = maxDiscount,
            operatorUserId = operatorName,
            objectId = objectName,
            submitMode = printMode,
            orderPaymentTypeName = paymentTypeName,
            partnerTaxNumber = partnerFields.taxNo,
            partnerMol = partnerFields.mol,
            partnerId = resolvedPartnerId.takeIf { !isExpenseOrder && it > 0 },
            objectIdForBalance = resolvedObjectId.takeIf { !isExpenseOrder },
            templateType = templateType,
            settlementPaidAmount = if (isExpenseOrder) settlementPaidAmount else null
        )
        // Returning here keeps the fiscal print from also running.
        return
    }

    val state = _newOrderState.value
    // Source sale type: the intent's positive value, then the state's positive value, else 2.
    val saleOperationType = intent?.sourceSaleOperationType?.takeIf { it > 0 }
        ?: state.stornoSourceSaleOperationType?.takeIf { it > 0 }
        ?: 2
    // Reference document: the intent's positive number, then the first linked number in state,
    // else 0.
    var receiptRefDoc = intent?.sourceSaleDocumentNumber?.takeIf { it > 0 }
        ?: state.linkedStornoSourceDocumentNumbers.firstOrNull()
        ?: 0
    var refOperationType = saleOperationType
    // The database is queried only when no reference was found. A hit replaces both number and
    // type; a miss leaves 0 with the earlier type.
    if (receiptRefDoc <= 0) {
        val fromDb = resolveStornoSourceSalePickForDocument(
            stornoDocumentNumber = stornoDocumentNumber,
            objectId = resolvedObjectId ?: 0,
            displayPartnerId = resolvedPartnerId
        )
        if (fromDb != null) {
            receiptRefDoc = fromDb.documentNumber
            refOperationType = fromDb.operationType
        }
    }
    val fiscalDiscount = intent?.documentDiscountPercent ?: 0.0
    val fiscalVat = intent?.vatIncluded ?: true
    val fiscalMaxDiscount = intent?.maxDiscountPercent ?: 100.0
    val fiscalClientName = partnerFields.name
    // Bon form order: the intent, then the pending settlement form, then the new-order state.
    val fiscalStornoForm = intent?.stornoFiscalBonForm
        ?: pendingStornoFiscalBonFormForSettlement
        ?: state.stornoFiscalBonForm
    val result = performFiscalStornoPrint(
        rows = rows,
        documentDiscountPercent = fiscalDiscount,
        vatIncluded = fiscalVat,
        maxDiscountPercent = fiscalMaxDiscount,
        paymentMethod = paymentMethod,
        paymentTypeId = paymentTypeId,
        sourceSaleOperationType = refOperationType,
        sourceSaleDocumentNumber = receiptRefDoc,
        partnerName = fiscalClientName,
        stornoFiscalBonForm = fiscalStornoForm,
        documentNumber = stornoDocumentNumber,
        documentDate = intent?.documentDate,
    )
    // A failure is rethrown, so the clearing below is skipped and the deferred intent and pending
    // form remain set.
    result.exceptionOrNull()?.let { throw it }
    clearStornoSettlementPrintState()
}

/**
 * Clearing the deferred intent means a later call with the same number no longer matches it and
 * falls back to loaded operations.
 */
private fun OrdersViewModel.clearStornoSettlementPrintState() {
    clearPendingStornoPrefs()
    deferredSettlementReceiptPrint = null
    pendingStornoFiscalBonFormForSettlement = null
}
