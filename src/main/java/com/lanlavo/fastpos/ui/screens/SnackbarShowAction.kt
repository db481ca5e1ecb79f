/*
 * Suspends until showSnackbar returns, showing one fixed message through the shared host state.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class SnackbarShowAction(
    private val snackbarHostState: SnackbarHostState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("В процесс на разработка")
    }
}
