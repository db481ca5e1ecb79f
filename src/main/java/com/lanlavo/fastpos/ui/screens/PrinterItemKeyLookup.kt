package com.lanlavo.fastpos.ui.screens

// Maps an index to the key of the item at that index
internal class PrinterItemKeyLookup(private val key: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any {
    /**
     * Throws for an out-of-range index; the key must stay stable for an item across
     * recompositions.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
