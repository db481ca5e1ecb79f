/*
 * Sends a fixed Bulgarian invalid-document message to the completion callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reprintStornoInvalidDocument(onFinished: (String) -> Unit) {
    onFinished("Невалиден документ за протокол за рекламация.")
}
