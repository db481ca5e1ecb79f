/*
 * Reports a suggestion run's added and skipped counts with a matching summary message.
 */
package com.lanlavo.fastpos.ui.viewmodel

import kotlin.jvm.internal.Ref

internal fun reportSuggestionSummary(
    added: Ref.IntRef,
    skipped: Ref.IntRef,
    onFinished: (Int, Int, String) -> Unit,
) {
    // Zero added wins even with skips, so 0 and 3 gives the no-rows text, while 2 and 3 mentions
    // the skips.
    val msg = when {
        added.element == 0 ->
            "Няма добавени редове (${skipped.element} пропуснати — липсва номенклатура)."
        skipped.element > 0 ->
            "Добавени ${added.element} реда (${skipped.element} пропуснати)."
        else ->
            "Добавени ${added.element} реда."
    }
    onFinished(added.element, skipped.element, msg)
}
