/*
 * A prompt about one queue entry, hidden by default and raised on open or after a successful send.
 */
package com.lanlavo.fastpos.ui.viewmodel

data class PendingQueuePromptState(
    val visible: Boolean = false,
    val queueEntryId: Long = 0L,
    val localNumber: Int = 0,
    val operationLabel: String = "",
    val trigger: PendingQueuePromptTrigger = PendingQueuePromptTrigger.ON_OPEN
)
