/*
 * Loads delivery-request documents for the current partner when the pick dialog is shown, and
 * clears list, error and selection when it is not. While open, the list is null until the view
 * model reports back. Success fills it and empties the selection; failure stores the error and
 * leaves an empty list.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** Зарежда списъка с РАЗНОСНА когато се отвори диалога; при затваряне го изчиства. */
internal suspend fun deliveryRequestPickLoad(viewModel: OrdersViewModel, showDeliveryRequestPickDialog: MutableState<Boolean>, deliveryRequestPickList: MutableState<List<DeliveryRequestDocUi>?>, deliveryRequestPickError: MutableState<String?>, selectedDeliveryRequestDocNums: MutableState<Set<Int>>) {
    if (!showDeliveryRequestPickDialog.value) {
        deliveryRequestPickList.value = null
        deliveryRequestPickError.value = null
        selectedDeliveryRequestDocNums.value = emptySet()
        return
    }
    // Clearing the error and list first means a reopened dialog never shows the previous result
    // while the new load is pending.
    deliveryRequestPickError.value = null
    deliveryRequestPickList.value = null
    viewModel.loadDeliveryRequestDocumentsForPartner(
        onSuccess = { list ->
            deliveryRequestPickList.value = list
            selectedDeliveryRequestDocNums.value = emptySet()
        },
        onError = {
            deliveryRequestPickError.value = it
            deliveryRequestPickList.value = emptyList()
        }
    )
}
