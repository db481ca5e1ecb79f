/*
 * Shows the sale document screen by passing OrderDocumentScreen the Sale kind, with the navigation
 * controller, view model, and default object and user values unchanged.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

@Composable
fun SaleOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    OrderDocumentScreen(
        OrderDocumentKind.Sale,
        navController,
        viewModel,
        defaultObjectId,
        defaultObjectName,
        defaultUserId
    )
}
