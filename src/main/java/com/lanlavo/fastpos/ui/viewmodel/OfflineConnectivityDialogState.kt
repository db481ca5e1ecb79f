/*
 * State of the no-connection dialog; afterSendLater picks where to go once the user queues the
 * operation.
 */
package com.lanlavo.fastpos.ui.viewmodel

data class OfflineConnectivityDialogState(
    val visible: Boolean = false,
    val message: String = "",
    val operationLabel: String = "",
    val afterSendLater: AfterOfflineSendLater = AfterOfflineSendLater.NEW_SAME_OPERATION
)
