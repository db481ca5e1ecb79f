/*
 * Acts as a checkbox callback: true adds this key to the shared selection set and false removes
 * it, so repeated calls with the same value change nothing.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

class DocSelectionToggle(
    private val key: Pair<Int, Int>,
    private val selectedDocs: MutableState<Set<Pair<Int, Int>>>
) : (Boolean) -> Unit {

    override fun invoke(v: Boolean) {
        selectedDocs.value = if (v) selectedDocs.value + key else selectedDocs.value - key
    }
}
