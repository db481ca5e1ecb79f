/*
 * Shows a snackbar asking for the invoice number and suspends until it is dismissed.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showInvoiceNumberPrompt(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Въведете номер на фактурата.")
}
