/*
 * Reports zero added and skipped rows with a fixed settings-not-configured message.
 */
package com.lanlavo.fastpos.ui.viewmodel

private fun reportWorkstationNotConfigured(
    onFinished: (added: Int, skipped: Int, message: String) -> Unit,
) {
    onFinished(
        0,
        0,
        "Задайте работен обект и обект-източник в настройките.",
    )
}
