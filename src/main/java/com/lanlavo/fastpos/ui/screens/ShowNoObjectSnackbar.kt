/*
 * Shows the fixed no-object snackbar message and suspends until the snackbar is dismissed or times
 * out.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNoObjectSnackbar(
    snackbarHostState: SnackbarHostState
) {
                        snackbarHostState.showSnackbar("Няма избран обект — изберете обект в Продажба.")
}
