/*
 * Reports a fixed credit-note failure message through onError, with no error details.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun reportCreditNoteFailure(onError: (String) -> Unit) {
    onError("КИ: неуспешно издаване на кредитно известие.")
}
