/*
 * Settles a partner's debt for the selected open documents, either by calling the API directly or,
 * when offline, by queuing the settlement in the offline outbox. On success it closes the payment
 * dialog and takes the first branch that applies: hand a credit note to the storno print flow, go
 * back when not in POS mode, or print a fiscal receipt for the first sale and start a new POS
 * sale. Failures are shown as snackbars. The isSubmitting flag is cleared on every exit.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PaymentTypeDTO
import com.lanlavo.fastpos.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastpos.data.network.MicroinvestApiService
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.DebouncedNavBack
import java.time.LocalDate
import java.util.concurrent.CancellationException

internal suspend fun submitSettlement(
    selectedRows: List<OpenDebtDoc>,
    api: MicroinvestApiService,
    partner: PartnerDTO,
    objectId: Int,
    userId: Int,
    amountToSettle: Double,
    snackbarHostState: SnackbarHostState,
    ordersViewModel: OrdersViewModel,
    ctx: Context,
    navController: NavController,
    debouncedBack: DebouncedNavBack,
    selectedType: MutableState<PaymentTypeDTO>,
    showPaymentDialog: MutableState<Boolean>,
    posSettlementMode: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    offline: Boolean,
    stornoPrint: MutableState<StornoSettlementPrintRequest?>,
) {
    try {
        // Only rows that still owe money become settlement lines. With open amounts 50.0 and 0.0,
        // the request carries one document of 50.0.
        val items = selectedRows
            .filter { it.openAmount > 0.0 }
            .map {
                SettleDocumentRequestDTO(
                    operationType = it.operationType,
                    documentNumber = it.documentNumber,
                    amount = it.openAmount
                )
            }

        // The total comes from amountToSettle, not from the sum of the lines, and the date is the
        // device's local date in yyyy-MM-dd form.
        val req = SettlePaymentsRequestDTO(
            partnerId = partner.id,
            objectId = objectId,
            userId = userId,
            amount = amountToSettle,
            paymentType = selectedType.value.id,
            documents = items,
            date = LocalDate.now().toString()
        )

        // Offline, or with the Manager out of reach, the settlement waits in the outbox for the sync.
        val response = if (offline) {
            OfflineRepository.get(ctx).enqueueSettlement(req)
            // A null response marks a queued settlement, which the check below counts as a
            // success.
            null
        } else {
            api.settlePayments(req)
        }

        // Because && binds tighter than ||, this reads as: queued, or an HTTP success with a body.
        if (response == null || response.isSuccessful && response.body() != null) {
            showPaymentDialog.value = false

            // A paid storno (credit note) prints what its source sale calls for: StornoSettlementPrintFlow.
            selectedRows.firstOrNull { it.operationType == 34 }?.let { storno ->
                val type = selectedType.value
                stornoPrint.value = StornoSettlementPrintRequest(
                    storno.documentNumber, partner.id, objectId, userId, amountToSettle, type.paymentMethod, type.id, type.name,
                )
                // Returning here skips both the pop and the POS receipt, while the finally block
                // still clears isSubmitting.
                return
            }

            if (!posSettlementMode.value) {
                debouncedBack.pop()
                return
            }

            // The fiscal receipt is printed for the first sale document (operation type 2)
            val targetDoc = selectedRows.firstOrNull { it.operationType == 2 }
            if (targetDoc == null) {
                debouncedBack.pop()
                return
            }

            // The receipt uses the selected payment type and the full amountToSettle, even when
            // several documents were settled.
            val printRes = ordersViewModel.printPosFiscalReceiptAfterSettlement(
                operationType = targetDoc.operationType,
                documentNumber = targetDoc.documentNumber,
                paymentMethod = selectedType.value.paymentMethod,
                paymentTypeId = selectedType.value.id,
                printedAmount = amountToSettle,
                paymentName = selectedType.value.name,
                userId = userId,
                objectId = objectId
            )

            if (printRes.isSuccess) {
                // The new sale is prepared before navigating. popUpTo keeps "orders" on the back
                // stack, and launchSingleTop avoids stacking a second POS screen.
                ordersViewModel.preparePosNewSale(ctx)
                navController.navigate("new_operations/pos") {
                    popUpTo("orders") { inclusive = false }
                    launchSingleTop = true
                }
            } else {
                snackbarHostState.showSnackbar(printRes.exceptionOrNull()?.message ?: "Грешка при фискален печат.")
                debouncedBack.pop()
            }
        } else {
            // Reading the error body can throw, so any failure falls back to an empty string. Only
            // the first 150 characters are shown, next to the HTTP code.
            val msg = runCatching { response.errorBody()?.string() ?: "" }.getOrDefault("")
            snackbarHostState.showSnackbar("Грешка при разплащане ${response.code()} ${msg.take(150)}")
        }
    } catch (e: Exception) {
        // Cancellation shows no snackbar. Other errors show their message or a fixed fallback
        // text.
        if (e !is CancellationException) {
            snackbarHostState.showSnackbar(e.message ?: "Грешка при разплащане.")
        }
    } finally {
        // This runs on every path, including the early returns, so isSubmitting never stays true.
        isSubmitting.value = false
    }
}
