/*
 * Sends onError a fixed message that the selected documents have no lines to print.
 */
package com.lanlavo.fastpos.ui.viewmodel

import kotlin.Unit

class PrintUnavailableNotice(private val onError: (String) -> Unit) {
    fun report() {
        onError(
            "Няма редове за печат по избраните документи. Проверете връзката с Manager или изберете локално създадена продажба."
        )
    }
}
