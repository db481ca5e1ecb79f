/*
 * Shows the delivery order document by calling the shared order document screen with its kind
 * fixed to Delivery and every other argument passed through unchanged.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

@Composable
fun DeliveryOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    OrderDocumentScreen(
        kind = OrderDocumentKind.Delivery,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = defaultObjectId,
        defaultObjectName = defaultObjectName,
        defaultUserId = defaultUserId
    )
}
