/*
 * Shows a snackbar with the given message, or with a built-in summary of added rows when message
 * is null.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showAddedRowsSnackbar(
    snackbarHostState: SnackbarHostState,
    message: String?,
    added: Int
) {
    // With added = 3 the summary includes 3; zero or less selects the no-rows text.
    snackbarHostState.showSnackbar(
        message = message ?: if (added > 0) {
            "Добавени $added реда."
        } else {
            "Няма добавени редове."
        }
    )
}
