/*
 * Shows the shared order document screen in POS mode. While the draft style is "pos", it also asks
 * the view model to apply the default partner and refresh the sale queue.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

@Composable
fun PosOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1,
) {
    val context = LocalContext.current
    val newOrderState by viewModel.newOrderState.collectAsState()
    // The keys are the partner count, the selected partner id and the draft style, so loading
    // partners, changing the selection or switching style runs both calls again.
    LaunchedEffect(
        newOrderState.partners.size,
        newOrderState.selectedPartner?.id,
        newOrderState.orderDraftStyle,
    ) {
        // Any other draft style leaves the partner and queue untouched.
        if (newOrderState.orderDraftStyle != "pos") return@LaunchedEffect
        viewModel.applyPosDefaultPartner(context)
        viewModel.refreshPosSaleQueue(context)
    }
    OrderDocumentScreen(
        OrderDocumentKind.Pos,
        navController,
        viewModel,
        defaultObjectId,
        defaultObjectName,
        defaultUserId,
    )
}
