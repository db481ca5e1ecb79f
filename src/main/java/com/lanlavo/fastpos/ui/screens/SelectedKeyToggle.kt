package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

/** Добавя или маха ключа от избраните; получените редове не се променят. */
internal class SelectedKeyToggle(
    private val received: Boolean,
    private val key: Pair<Int, Int>,
    private val state: MutableState<Set<Pair<Int, Int>>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Received rows stay as they are, whatever the checkbox reports.
        if (received) return
        // A new set is assigned so Compose sees the change. Adding a key already present, or
        // removing one that is absent, leaves the set unchanged.
        state.value =
            if (checked) state.value + key else state.value - key
    }
}
