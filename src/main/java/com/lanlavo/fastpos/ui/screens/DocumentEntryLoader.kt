/*
 * Prepares the orders view model to open a document entry. It binds the context, switches the
 * draft style, sets the operation type, runs the bootstrap load that matches the document kind,
 * and seeds a default location and user. Only then does it set documentEntryPrepared to true.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

internal fun loadDocumentEntry(
    documentEntryId: String?,
    viewModel: OrdersViewModel,
    context: Context,
    targetDraftStyle: String,
    kind: OrderDocumentKind,
    defaultObjectId: Int,
    defaultObjectName: String,
    defaultUserId: Int,
    documentEntryPrepared: MutableState<Boolean>
) {
    // A null id means there is nothing to open, so the view model is left untouched and the
    // prepared flag keeps its old value.
    if (documentEntryId == null) return

    viewModel.bindContext(context)
    viewModel.switchOrderDraftStyle(targetDraftStyle, context)
    // StornoCredit always gets operation type 34 instead of its own operationType, while every
    // other kind uses kind.operationType.
    viewModel.setOperationType(if (kind == OrderDocumentKind.StornoCredit) 34 else kind.operationType)
    when (kind) {
        OrderDocumentKind.StornoCredit,
        OrderDocumentKind.Sale,
        OrderDocumentKind.Pos,
        OrderDocumentKind.Delivery,
        OrderDocumentKind.TransferRequest -> {
            viewModel.loadSaleDeliveryBootstrap(context, fallbackTradeObjectId = defaultObjectId)
            // Only a positive object id seeds a location, and a blank name falls back to a
            // generated one, so id 7 with name "" becomes "Объект 7".
            if (defaultObjectId > 0) {
                viewModel.setLocation(
                    LocationDTO(
                        id = defaultObjectId,
                        name = defaultObjectName.ifBlank { "Объект $defaultObjectId" }
                    )
                )
            }
        }
        // Revision loads its own bootstrap and, unlike the other branches, sets no default
        // location.
        OrderDocumentKind.Revision -> {
            viewModel.loadRevisionBootstrap(context)
        }
        else -> {
            viewModel.loadNewOrderData(context, fallbackTradeObjectId = defaultObjectId)
            if (defaultObjectId > 0) {
                viewModel.setLocation(
                    LocationDTO(
                        id = defaultObjectId,
                        name = defaultObjectName.ifBlank { "Объект $defaultObjectId" }
                    )
                )
            }
        }
    }
    viewModel.setCurrentUser(defaultUserId)
    // Set after every view-model call above has been issued, so the flag marks the end of setup.
    documentEntryPrepared.value = true
}
