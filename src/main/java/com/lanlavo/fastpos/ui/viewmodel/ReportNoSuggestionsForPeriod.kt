/*
 * Reports zero added and skipped rows with a fixed no-suggestions-for-period message.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reportNoSuggestionsForPeriod(onFinished: (Int, Int, String) -> Unit) {
    onFinished(
        0,
        0,
        "Няма предложени редове за избрания период.",
    )
}
