/*
 * Opens the shared order document screen in revision mode, passing the navigation controller, view
 * model and default object and user values straight through.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

@Composable
fun RevisionOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1,
) {
    // Unlike the POS screen, no effect runs before the document is shown.
    OrderDocumentScreen(
        OrderDocumentKind.Revision,
        navController,
        viewModel,
        defaultObjectId,
        defaultObjectName,
        defaultUserId,
    )
}
