/*
 * Handles one successful submit: it reads whether a settlement is pending, consumes the success
 * flag and clears the draft. Then, only while the screen is at least RESUMED, it opens settlements
 * or pops back. If that navigation fails, it falls back to the orders route.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.popBackStackSafe

/**
 * Авто-навигация после успешной отправки: экран расчётов (если ожидается расчёт после продажи) или шаг назад.
 *
 * Если переход не удался, открываем маршрут «orders».
 */
internal class SubmitSuccessNavigation(
    private val viewModel: OrdersViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val state: State<NewOrderUiState>,
    private val context: Context,
    private val navController: NavController,
    private val isStornoCreditDoc: Boolean,
) {
    suspend operator fun invoke() {
        if (!state.value.success) return
        // Captured before consumeSubmitSuccess, so the choice of destination rests on the state as
        // it was at success.
        val navigateCalcOnSuccess = state.value.pendingSettlementAfterSale != null
        viewModel.consumeSubmitSuccess()
        runCatching { viewModel.clearDraft(context) }
        // Below RESUMED, no navigation happens at all, even though the success flag is already
        // consumed and the draft cleared.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            val poppedSafe = runCatching {
                if (navigateCalcOnSuccess) {
                    navController.navigate("settlements") { launchSingleTop = true }
                    // Для сторно-документа после перехода к расчётам сбрасываем форму.
                    if (isStornoCreditDoc) viewModel.resetFormAfterSubmitHandoff(context)
                    true
                } else {
                    navController.popBackStackSafe()
                }
            }.getOrNull()
            // Anything but true, whether an exception (null from getOrNull) or false from
            // popBackStackSafe, leads to the orders route without duplicating its entry.
            if (poppedSafe != true) {
                runCatching {
                    navController.navigate("orders") {
                        popUpTo("orders") { inclusive = false }
                        launchSingleTop = true
                    }
                }
            }
        }
    }
}
