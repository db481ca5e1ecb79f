/*
 * Shows a snackbar saying no object is selected and suspends until it is dismissed.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNoObjectSelected(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Няма избран обект.")
}
