/*
 * Prints a storno or credit note once its payment has been taken on the settlement screen. The
 * flow is driven by a MutableState request, and each recomposition moves it one step further.
 * First the print choices are listed, then a choice is picked, asking the user when there is more
 * than one. Next the fiscal-bon form is loaded and confirmed when the choice needs it, and last
 * the print runs in an effect. Every outcome goes through finish, which clears the request so that
 * the next composition shows nothing.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.lanlavo.fastpos.ui.components.StornoPostSettlementChoiceDialog
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.finalizeCreditNoteAfterSettlement
import com.lanlavo.fastpos.ui.viewmodel.finalizeStornoAfterSettlementBlock
import com.lanlavo.fastpos.util.StornoFiscalBonFormData
import com.lanlavo.fastpos.util.StornoPostSettlementPrint
import com.lanlavo.fastpos.util.StornoPostSettlementScenario
import com.lanlavo.fastpos.util.StornoSettlementPrintChoice
import kotlin.coroutines.cancellation.CancellationException

/** A storno (or credit note) just paid on the settlement screen: what its print needs. */
data class StornoSettlementPrintRequest(
    val documentNumber: Int,
    val partnerId: Int,
    val objectId: Int,
    val userId: Int,
    val paidAmount: Double,
    val paymentMethod: Int,
    val paymentTypeId: Int,
    val paymentTypeName: String,
)

/**
 * After a storno's payment: the print choice that the source sale and the printers allow
 * (StornoPostSettlementPrint), the storno fiscal-bon data when the choice prints on the fiscal
 * device, then the credit note issued and printed (a storno of an invoiced sale) or the storno's
 * own print; [onDone] runs once it is over, printed or not.
 */
@Composable
internal fun StornoSettlementPrintFlow(
    model: OrdersViewModel,
    request: MutableState<StornoSettlementPrintRequest?>,
    onMessage: (String) -> Unit,
    onDone: () -> Unit,
) {
    /**
     * With no request nothing is composed. The flow is active only while the caller keeps a
     * request set.
     */
    val req = request.value ?: return
    val ctx = LocalContext.current
    /**
     * The deferred print snapshot is used only when it belongs to this same document number and
     * carries operation type 34. Otherwise intent is null and every value below falls back to its
     * default.
     */
    val intent = remember(req) {
        model.deferredSettlementReceiptPrint?.takeIf { it.operationType == 34 && it.documentNumber == req.documentNumber }
    }
    /**
     * With no matching snapshot, the choices are the ones allowed for the complaint-protocol-only
     * scenario.
     */
    val scenario = intent?.stornoPostSettlementScenario ?: StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY
    val choices = remember(req) {
        StornoPostSettlementPrint.availablePrintChoices(ctx, scenario, req.paidAmount, req.paymentMethod, req.paymentTypeName)
    }
    /**
     * A single choice is taken without asking. With two or more, this starts as null, and the
     * choice dialog below is shown.
     */
    val choice = remember(req) { mutableStateOf(choices.singleOrNull()) }
    /**
     * This takes the form kept in the snapshot, or else the one already confirmed for this
     * settlement. When neither exists, a form choice has to load and confirm one first.
     */
    val form = remember(req) { mutableStateOf(intent?.stornoFiscalBonForm ?: model.pendingStornoFiscalBonFormForSettlement) }
    val formLoaded = remember(req) { mutableStateOf<StornoFiscalBonFormData?>(null) }
    val formMessage = remember(req) { mutableStateOf<String?>(null) }
    val finish = { message: String? ->
        message?.let(onMessage)
        request.value = null
        onDone()
    }

    if (choices.isEmpty()) {
        // finish changes the request's state, so it runs in an effect and not during composition.
        LaunchedEffect(req) { finish("Няма принтер за печат на документа след плащането.") }
        return
    }
    val chosen = choice.value
    if (chosen == null) {
        // Dismissing this dialog ends the flow without a message and without printing.
        StornoPostSettlementChoiceDialog(choices, onChoose = { choice.value = it }, onDismiss = { finish(null) })
        return
    }
    /**
     * This loads the form from the source sale. Without a snapshot it falls back to operation type
     * 2 and document 0. The effect is keyed on the request, so the load runs once per request.
     */
    if (chosen.requiresStornoFiscalForm() && form.value == null) {
        LaunchedEffect(req) {
            model.loadStornoFiscalBonForm(
                intent?.sourceSaleOperationType ?: 2, intent?.sourceSaleDocumentNumber ?: 0,
                onLoaded = { formLoaded.value = it },
                onWarning = { formMessage.value = it },
                onError = { formMessage.value = it },
            )
        }
        // Confirming stores the form on the model and in form.value. The next composition then
        // skips this branch and goes on to the print.
        StornoFiscalBonDialog(
            form = formLoaded.value,
            loading = false,
            error = formMessage.value,
            onDismiss = { finish(null) },
            onRefreshFromDevice = {
                model.refreshStornoFiscalBonFromDevice(formLoaded.value ?: StornoFiscalBonFormData(), { formLoaded.value = it }, { formMessage.value = it })
            },
            onConfirm = {
                model.pendingStornoFiscalBonFormForSettlement = it
                form.value = it
            },
        )
        return
    }
    LaunchedEffect(req, chosen) {
        // The credit-note path needs a related invoice, a credit-note scenario, and a choice other
        // than the thermal complaint protocol. For example, STORNO_FISCAL_WITH_CREDIT_NOTE with
        // COMPLAINT_PROTOCOL_THERMAL chosen prints the storno instead.
        val creditNote = intent?.relatedInvoiceNumber != null && (
            scenario == StornoPostSettlementScenario.CREDIT_NOTE_THERMAL ||
                scenario == StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE
            ) && chosen != StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL
        if (creditNote) {
            // Both callbacks end the flow, with the error text on failure or with the issued
            // notice on success.
            model.finalizeCreditNoteAfterSettlement(
                snap = intent,
                partnerId = req.partnerId,
                objectId = req.objectId,
                creditNoteDocumentNumber = req.documentNumber,
                userId = req.userId,
                paymentTypeId = req.paymentTypeId,
                relatedInv = intent?.relatedInvoiceNumber.orEmpty(),
                sourceSaleDoc = intent?.sourceSaleDocumentNumber ?: 0,
                printChoice = chosen,
                paymentMethod = req.paymentMethod,
                paymentTypeName = req.paymentTypeName,
                partnerTaxNo = intent?.partnerTaxNo.orEmpty(),
                partnerMol = intent?.partnerMol.orEmpty(),
                onError = { finish(it) },
                onSuccess = { finish("Кредитното известие е издадено.") },
            )
        } else {
            // runCatching catches every exception, and that includes the coroutine's cancellation.
            val result = runCatching {
                model.finalizeStornoAfterSettlementBlock(
                    req.documentNumber, req.partnerId, req.objectId, chosen, req.paidAmount, req.paymentTypeName,
                    req.paymentMethod, req.paymentTypeId,
                )
            }
            // Cancellation is thrown again, so an effect that was left or restarted does not call
            // finish.
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            // A successful storno print finishes with no message. A failure shows the exception's
            // message, or a general print error when there is none.
            finish(result.exceptionOrNull()?.let { it.message ?: "Грешка при печат на сторно." })
        }
    }
}
