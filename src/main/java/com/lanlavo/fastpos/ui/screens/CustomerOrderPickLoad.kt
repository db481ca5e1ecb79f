/*
 * Keeps the customer-order pick dialog's list, error and selection states in step with whether the
 * dialog is shown. When it is closed, all three are cleared. When it is open, the list and error
 * are reset, and then the view model is asked for documents. A transfer document is looked up by
 * destination object id and target location name; any other document is looked up by partner. On
 * success the list is filled and the selection emptied; on failure the error is set and the list
 * becomes empty.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** Зарежда списъка с ПОРЪЧКИ при отворен диалог. Прехвърляне: по обект (избраното местоположение/подразбиращо) и име на целевия обект; иначе по партньор. */
internal suspend fun customerOrderPickLoad(isTransferDoc: Boolean, defaultObjectId: Int, viewModel: OrdersViewModel, showCustomerOrderPickDialog: MutableState<Boolean>, customerOrderPickList: MutableState<List<DeliveryRequestDocUi>?>, customerOrderPickError: MutableState<String?>, selectedCustomerOrderDocNums: MutableState<Set<Int>>, state: State<NewOrderUiState>) {
    if (!showCustomerOrderPickDialog.value) {
        customerOrderPickList.value = null
        customerOrderPickError.value = null
        selectedCustomerOrderDocNums.value = emptySet()
        return
    }
    // The list stays null until an outcome arrives; each path below, whether success, validation
    // failure or load failure, ends with a non-null list.
    customerOrderPickError.value = null
    customerOrderPickList.value = null
    if (isTransferDoc) {
        // Цел на поръчки при преместване: избрано местоположение, иначе ObjectId по подразбиране
        val destId = readUiState(state).selectedLocation?.id ?: defaultObjectId.takeIf { it > 0 }
        val location = readUiState(state).transferDestinationLocation?.name?.trim().orEmpty()
        // The <= 0 check also catches a selected location whose id is not positive, because takeIf
        // filters only the default.
        if (destId == null || destId <= 0) {
            customerOrderPickError.value = "Липсва обект от настройки."
            customerOrderPickList.value = emptyList()
        } else if (location.isEmpty()) {
            customerOrderPickError.value = "Първо избери обект (целеви)."
            customerOrderPickList.value = emptyList()
        } else {
            viewModel.loadCustomerOrderDocumentsForTransfer(
                objectId = destId,
                locationName = location,
                onSuccess = { list -> customerOrderPickList.value = list; selectedCustomerOrderDocNums.value = emptySet() },
                onError = { customerOrderPickError.value = it; customerOrderPickList.value = emptyList() }
            )
        }
    } else {
        viewModel.loadCustomerOrderDocumentsForPartner(
            onSuccess = { list ->
                customerOrderPickList.value = list
                selectedCustomerOrderDocNums.value = emptySet()
            },
            onError = { customerOrderPickError.value = it; customerOrderPickList.value = emptyList() }
        )
    }
}
