/*
 * Shows the request pane whenever the state carries any linked delivery request, customer order or
 * storno source documents, and hides it otherwise.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState

internal fun updateRequestPaneVisibility(
    state: State<NewOrderUiState>,
    requestPaneVisible: MutableState<Boolean>
) {
    val deliveries = readUiState(state).linkedDeliveryRequestDocuments
    val customerOrders = readUiState(state).linkedCustomerOrderDocuments
    val stornoSrc = readUiState(state).linkedStornoSourceDocuments
    val shouldShow = deliveries.isNotEmpty() || customerOrders.isNotEmpty() || stornoSrc.isNotEmpty()
    // The flag is written on every call, so it follows the linked lists instead of staying shown
    // once set.
    if (!shouldShow) requestPaneVisible.value = false else requestPaneVisible.value = true
}
