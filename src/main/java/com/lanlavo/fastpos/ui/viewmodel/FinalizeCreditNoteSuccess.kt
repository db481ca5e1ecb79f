/*
 * Reports completion by invoking onSuccess with no arguments.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun finalizeCreditNoteSuccess(
    onSuccess: () -> Unit,

) {
    onSuccess()
}
