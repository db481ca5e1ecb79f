/*
 * Runs the success callback once, directly in the caller's coroutine.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun notifyCreditNoteSuccess(onSuccess: () -> Unit) {
    onSuccess()
}
