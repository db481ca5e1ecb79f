/*
 * Announces the registered invoice number in a snackbar, then may return to the deliveries report.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController

internal suspend fun showRegisteredInvoice(
    snackbar: SnackbarHostState,
    registered: String,
    returnToReports: Boolean,
    navController: NavController
) {
    snackbar.showSnackbar("Регистрирана фактура № $registered")

    // Runs only after the snackbar is dismissed, and inclusive = false leaves reports/deliveries
    // on top.
    if (returnToReports) {
        navController.popBackStack(
            route = "reports/deliveries",
            inclusive = false
        )
    }
}
