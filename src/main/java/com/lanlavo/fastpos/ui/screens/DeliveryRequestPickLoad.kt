package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** Зарежда списъка с РАЗНОСНА когато се отвори диалога; при затваряне го изчиства. */
private suspend fun deliveryRequestPickLoad(viewModel: OrdersViewModel, showDeliveryRequestPickDialog: MutableState<Boolean>, deliveryRequestPickList: MutableState<List<DeliveryRequestDocUi>?>, deliveryRequestPickError: MutableState<String?>, selectedDeliveryRequestDocNums: MutableState<Set<Int>>) {
    // Closing the dialog resets the list, error and selection, so reopening it never shows stale
    // results.
    if (!orderDocumentScreenLambda147(showDeliveryRequestPickDialog)) {
        orderDocumentScreenLambda151(deliveryRequestPickList, null)
        orderDocumentScreenLambda154(deliveryRequestPickError, null)
        orderDocumentScreenLambda227(selectedDeliveryRequestDocNums, emptySet())
        return
    }
    orderDocumentScreenLambda154(deliveryRequestPickError, null)
    // A null list means loading is still in progress, which is different from an empty list after
    // a failed load.
    orderDocumentScreenLambda151(deliveryRequestPickList, null)
    viewModel.loadDeliveryRequestDocumentsForPartner(
        onSuccess = { list ->
            orderDocumentScreenLambda151(deliveryRequestPickList, list)
            orderDocumentScreenLambda227(selectedDeliveryRequestDocNums, emptySet())
        },
        onError = {
            orderDocumentScreenLambda154(deliveryRequestPickError, it)
            orderDocumentScreenLambda151(deliveryRequestPickList, emptyList())
        }
    )
}
