/*
 * Maps a list position to a key by applying key to that item.
 */
package com.lanlavo.fastpos.ui.screens

internal class SettlementDocKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<OpenDebtDoc>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
