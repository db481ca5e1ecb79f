/*
 * Shows the transfer order document by handing every argument unchanged to OrderDocumentScreen
 * with the Transfer kind.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * Unless the caller passes one, viewModel() supplies the OrdersViewModel scoped to the current
 * ViewModelStoreOwner, so screens under that owner share one instance.
 */
@Composable
fun TransferOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    OrderDocumentScreen(
        kind = OrderDocumentKind.Transfer,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = defaultObjectId,
        defaultObjectName = defaultObjectName,
        defaultUserId = defaultUserId
    )
}
