/*
 * Turns a horizontal swipe on one open debt row into a request to pay that single document. Drag
 * distance is summed while the finger moves and checked only when it lifts. A long enough swipe in
 * either direction passes all of the screen's shared payment state to openPaymentFor, along with a
 * one-item list.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal suspend fun PointerInputScope.horizontalDragOpenPayment(
    d: OpenDebtDoc,
    scope: CoroutineScope,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    paymentDialogPaidPrefill: MutableState<String>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    showPaymentDialog: MutableState<Boolean>
) {
                                                    // Holds the running signed horizontal offset in
                                                    // pixels for the current gesture. It lives outside
                                                    // the callbacks so that all three of them share it.
                                                    var drag = 0f
                                                    detectHorizontalDragGestures(
                                                        onDragStart = { drag = 0f },
                                                        onDragEnd = {
                                                            if (abs(drag) >= 120f) {
                                                                // Only the swiped document is passed as the
                                                                // documents to pay.
                                                                val docs = listOf(d)

                                                                openPaymentFor(
                                                                    scope = scope,
                                                                    postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
                                                                    postSalePaymentFlow = postSalePaymentFlow,
                                                                    hadPaymentDialogSession = hadPaymentDialogSession,
                                                                    snackbarHostState = snackbarHostState,
                                                                    paymentDialogPaidPrefill = paymentDialogPaidPrefill,
                                                                    selectedDocs = selectedDocs,
                                                                    openDocs = openDocs,
                                                                    showPaymentDialog = showPaymentDialog,
                                                                    docsToPay = docs
                                                                )
                                                            }
                                                        },
                                                        onHorizontalDrag = { _, dragAmount ->
                                                            drag += dragAmount
                                                        }
                                                    )
}
