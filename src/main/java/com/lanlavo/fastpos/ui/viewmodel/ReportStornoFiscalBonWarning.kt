package com.lanlavo.fastpos.ui.viewmodel

/** Warns with the source lookup failure message, or with a manual-entry hint when there is none. */
suspend fun reportStornoFiscalBonWarning(
    onWarning: (String) -> Unit,
    sourceResult: Result<*>,
) {
    // Blank or whitespace-only messages count as missing, so a successful result or a messageless
    // failure yields the manual-entry hint instead.
    val message = sourceResult.exceptionOrNull()?.message?.trim()?.takeIf { it.isNotEmpty() }
        ?: "Не са намерени автоматични данни за оригиналната продажба. " +
            "Попълнете полетата ръчно от фискалния бон, който сторнирате."
    onWarning(message)
}
