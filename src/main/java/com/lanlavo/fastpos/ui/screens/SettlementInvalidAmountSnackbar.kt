/*
 * Suspends while a snackbar asks the user to enter a valid payment amount.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showInvalidAmountSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Въведете валидна сума за плащане.")
}
