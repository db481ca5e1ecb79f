/*
 * Completes a credit note once its payment has been entered. It takes the order rows from the
 * deferred snapshot or reloads them, issues the credit note invoice, clears the pending and issued
 * credit note prefs and the stored snapshot, then prints according to the print choice. Issuing
 * must succeed before anything is cleared or printed. Each outcome is reported on the main
 * dispatcher through onError or onSuccess, and any thrown exception is logged and passed to
 * onError. When the snapshot is present it supplies the discount, VAT, partner and print-name
 * data; otherwise fixed defaults or the passed partner values are used.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.util.Log
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel.DeferredSettlementReceiptPrint
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel.SubmitPrintMode
import com.lanlavo.fastpos.util.FiscalPrintPaymentRules
import com.lanlavo.fastpos.util.OrderReceiptFormatter.ReceiptTemplateType
import com.lanlavo.fastpos.util.StornoSettlementPrintChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * След въвеждане на плащане към кредитно известие: издаване на кредитното известие и печат по [printChoice].
 */
internal suspend fun OrdersViewModel.finalizeCreditNoteAfterSettlement(
    snap: DeferredSettlementReceiptPrint?,
    partnerId: Int,
    objectId: Int,
    creditNoteDocumentNumber: Int,
    userId: Int,
    paymentTypeId: Int,
    relatedInv: String,
    sourceSaleDoc: Int,
    printChoice: StornoSettlementPrintChoice?,
    paymentMethod: Int,
    paymentTypeName: String,
    partnerTaxNo: String,
    partnerMol: String,
    onError: (String) -> Unit,
    onSuccess: () -> Unit
) {
    try {
        // Snapshot rows are used only when the snapshot exists and has rows. An empty or null
        // snapshot falls back to loading rows by partner, object and credit note number.
        val rows = if (snap != null && snap.rows.isNotEmpty()) snap.rows
        else loadOrderRowsForCreditNotePrint(partnerId, objectId, creditNoteDocumentNumber)

        // A null result means the issue failed. In that case nothing is printed and the prefs and
        // snapshot are left in place.
        val cnIssue = performCreditNoteInvoiceIssue(
            partnerId, objectId, userId, creditNoteDocumentNumber,
            paymentTypeId, relatedInv, sourceSaleDoc
        )
        if (cnIssue == null) {
            withContext(Dispatchers.Main) {
                reportCreditNoteFailure(onError)
            }
            return
        }
        // Clearing happens only after a successful issue, so a failed issue keeps the pending
        // credit note state.
        clearPendingCreditNotePrefs()
        clearIssuedCreditNoteInvoicePrefs()
        // Only the stored field is reset here; the local snap still holds the data used for
        // printing below.
        deferredSettlementReceiptPrint = null

        // A null print choice means the credit note is issued without any printing, and success is
        // reported right away.
        val choice = printChoice ?: run {
            withContext(Dispatchers.Main) {
                notifyCreditNoteSuccess(onSuccess)
            }
            return
        }
        // The fiscal storno runs only if the choice includes it and the payment rules do not block
        // a fiscal bon for this payment method and type name. A blocked payment skips straight to
        // the per-choice printing below.
        val doFiscalBonPrint = choice.printsFiscalStorno() &&
            !FiscalPrintPaymentRules.blocksFiscalBonPrint(paymentMethod, paymentTypeName)
        if (doFiscalBonPrint) {
            // Missing snapshot values default to a 0.0 discount, VAT included, a 100.0 maximum
            // discount and source operation type 2. The source sale number is the parameter when
            // positive, else the snapshot's, else 0; for example, 0 passed with 517 in the
            // snapshot gives 517.
            val fiscalStornoResult = performFiscalStornoPrint(
                rows = rows,
                documentDiscountPercent = snap?.documentDiscountPercent ?: 0.0,
                vatIncluded = snap?.vatIncluded ?: true,
                maxDiscountPercent = snap?.maxDiscountPercent ?: 100.0,
                paymentMethod = paymentMethod,
                paymentTypeId = paymentTypeId,
                sourceSaleOperationType = snap?.sourceSaleOperationType ?: 2,
                sourceSaleDocumentNumber = if (sourceSaleDoc > 0) sourceSaleDoc else (snap?.sourceSaleDocumentNumber ?: 0),
                partnerName = snap?.partnerName,
                stornoFiscalBonForm = snap?.stornoFiscalBonForm ?: pendingStornoFiscalBonFormForSettlement,
                operatorSetOnFiscal = false,
                linkedCreditNoteDocumentNumber = cnIssue.cnNo,
                invoiceWhilePrinting = true,
                skipSuccessFeedback = true
            )
            // A failed storno stops here after the credit note has already been issued and the
            // prefs cleared, so only the error is reported.
            fiscalStornoResult.exceptionOrNull()?.let { fe ->
                withContext(Dispatchers.Main) { reportCreditNoteException(onError, fe) }
                return
            }
        }

        // FISCAL_STORNO_ONLY and EXPENSE_CASH_ORDER_THERMAL add nothing beyond the storno step
        // above.
        when (choice) {
            StornoSettlementPrintChoice.FISCAL_STORNO_ONLY -> {}
            StornoSettlementPrintChoice.FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE,
            StornoSettlementPrintChoice.THERMAL_CREDIT_NOTE_ONLY -> {
                // The thermal credit note takes no document number of its own. It uses the issued
                // credit note number and related invoice, and the snapshot's tax number and MOL
                // take precedence over the parameters.
                queueOrderThermalPrint(
                    rows = rows,
                    documentDiscountPercent = snap?.documentDiscountPercent ?: 0.0,
                    vatIncluded = snap?.vatIncluded ?: true,
                    note = snap?.note ?: "",
                    documentNumber = null,
                    partnerName = snap?.partnerName,
                    partnerBulstat = snap?.partnerBulstat,
                    partnerCity = snap?.partnerCity,
                    partnerAddress = snap?.partnerAddress,
                    maxDiscountPercent = snap?.maxDiscountPercent ?: 100.0,
                    operatorUserId = snap?.operatorPrintName,
                    objectId = snap?.objectPrintName,
                    submitMode = SubmitPrintMode.CREDIT_NOTE,
                    cnDocumentNo = cnIssue.cnNo,
                    orderPaymentTypeName = paymentTypeName,
                    partnerTaxNumber = snap?.partnerTaxNo ?: partnerTaxNo,
                    partnerMol = snap?.partnerMol ?: partnerMol,
                    templateType = ReceiptTemplateType.CREDIT_NOTE,
                    relatedInvoiceForCreditNote = cnIssue.relatedForPrint,
                    relatedInvoiceDateForCreditNote = cnIssue.relatedDateForPrint,
                )
            }
            StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU -> {
                // The whole snapshot is passed here, while the credit note number and related
                // invoice data come from the issue result.
                val fiscalPrintResult = printCreditNoteOnFiscalDevice(
                    rows = rows,
                    snap = snap,
                    cnDocumentNo = cnIssue.cnNo,
                    relatedInvoiceForCreditNote = cnIssue.relatedForPrint,
                    relatedInvoiceDateForCreditNote = cnIssue.relatedDateForPrint,
                    orderPaymentTypeName = paymentTypeName,
                    partnerTaxNumber = snap?.partnerTaxNo ?: partnerTaxNo,
                    partnerMol = snap?.partnerMol ?: partnerMol
                )
                // A failed fiscal device print reports through its own error handler and skips the
                // success callback.
                fiscalPrintResult.exceptionOrNull()?.let { fe ->
                    withContext(Dispatchers.Main) { finalizeCreditNoteThrowableError(onError, fe) }
                    return
                }
            }
            StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL -> {
                // The complaint protocol uses the snapshot's document number and the
                // settings-default submit mode, with no credit note number.
                queueOrderThermalPrint(
                    rows = rows,
                    documentDiscountPercent = snap?.documentDiscountPercent ?: 0.0,
                    vatIncluded = snap?.vatIncluded ?: true,
                    note = snap?.note ?: "",
                    documentNumber = snap?.documentNumber,
                    partnerName = snap?.partnerName,
                    partnerBulstat = snap?.partnerBulstat,
                    partnerCity = snap?.partnerCity,
                    partnerAddress = snap?.partnerAddress,
                    maxDiscountPercent = snap?.maxDiscountPercent ?: 100.0,
                    operatorUserId = snap?.operatorPrintName,
                    objectId = snap?.objectPrintName,
                    submitMode = SubmitPrintMode.DEFAULT_FROM_SETTINGS,
                    partnerTaxNumber = snap?.partnerTaxNo ?: partnerTaxNo,
                    partnerMol = snap?.partnerMol ?: partnerMol,
                    templateType = ReceiptTemplateType.COMPLAINT_PROTOCOL,
                )
            }
            StornoSettlementPrintChoice.EXPENSE_CASH_ORDER_THERMAL -> {}
        }
        // This is reached for every choice unless a fiscal print returned a failure.
        withContext(Dispatchers.Main) {
            finalizeCreditNoteSuccess(onSuccess)
        }
    } catch (e: Exception) {
        // The catch covers row loading, issuing and printing alike.
        Log.w("FastGett", "finalizeCreditNoteAfterSettlement: ${e.message}")
        withContext(Dispatchers.Main) { finalizeCreditNoteExceptionError(onError, e) }
    }
}
