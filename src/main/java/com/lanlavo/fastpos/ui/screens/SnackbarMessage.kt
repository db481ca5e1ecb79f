/*
 * Shows a fixed message on a snackbar host, suspending until that snackbar is dismissed.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class SnackbarMessage(
    private val snackbar: SnackbarHostState,
    private val msg: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar(msg)
    }
}
