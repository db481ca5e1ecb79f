/*
 * Shows msg in a snackbar, suspending until it is dismissed.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showMessageSnackbar(
    snackbarHostState: SnackbarHostState,
    msg: String
) {
    snackbarHostState.showSnackbar(msg)
}
