/*
 * Holds the offline UI's state: a connectivity dialog, a pending-queue prompt and an optional
 * snackbar message, all defaulted.
 */
package com.lanlavo.fastpos.ui.viewmodel

data class OfflineUiState(
    val connectivityDialog: OfflineConnectivityDialogState = OfflineConnectivityDialogState(),
    val queuePrompt: PendingQueuePromptState = PendingQueuePromptState(),
    val snackbarMessage: String? = null
)
