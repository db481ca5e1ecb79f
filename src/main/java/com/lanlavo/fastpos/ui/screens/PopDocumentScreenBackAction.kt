/*
 * Wraps popDocumentScreenBack as a no-argument function object for places that take a plain () ->
 * Unit callback.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

private class PopDocumentScreenBackAction(
    private val navController: NavController,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val documentBackLocked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Forwards the four captured values unchanged on each call.
        popDocumentScreenBack(navController, viewModel, context, documentBackLocked)
    }
}
