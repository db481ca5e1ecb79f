/*
 * Turns a text operation key into a document kind and passes every other parameter unchanged to
 * OrderDocumentScreen, which does all the rendering.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** Един вход за продажба и доставка: видът документ се избира по operationKey. */
@Composable
fun NewOperationsScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    operationKey: String = "sale",
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    // Matching ignores case and surrounding spaces, so " Delivery " selects Delivery. Any other
    // key, including an empty one, falls back to Sale.
    val kind = when (operationKey.trim().lowercase()) {
        "delivery" -> OrderDocumentKind.Delivery
        else -> OrderDocumentKind.Sale
    }
    OrderDocumentScreen(
        kind,
        navController,
        viewModel,
        defaultObjectId,
        defaultObjectName,
        defaultUserId
    )
}
