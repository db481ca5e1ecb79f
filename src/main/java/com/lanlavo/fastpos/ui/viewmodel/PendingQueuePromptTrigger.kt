package com.lanlavo.fastpos.ui.viewmodel

/**
 * Records whether the prompt was raised on opening or after a successful send.
 */
enum class PendingQueuePromptTrigger {
    /** При отваряне. */
    ON_OPEN,
    /** След успешно изпращане. */
    AFTER_SUCCESS
}
