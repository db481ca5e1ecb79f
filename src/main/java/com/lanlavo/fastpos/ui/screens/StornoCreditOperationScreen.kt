/*
 * Opens the storno credit screen by handing OrderDocumentScreen the StornoCredit kind, forwarding
 * navigation, view model and default object and user values unchanged.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

@Composable
fun StornoCreditOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    // Arguments are positional, so their order must match OrderDocumentScreen's parameter order.
    OrderDocumentScreen(
        OrderDocumentKind.StornoCredit,
        navController,
        viewModel,
        defaultObjectId,
        defaultObjectName,
        defaultUserId
    )
}
