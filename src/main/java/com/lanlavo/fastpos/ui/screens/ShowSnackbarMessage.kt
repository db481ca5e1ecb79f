/*
 * Shows any given message in a snackbar and suspends until it is dismissed.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showSnackbarMessage(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
