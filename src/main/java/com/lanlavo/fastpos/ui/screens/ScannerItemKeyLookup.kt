package com.lanlavo.fastpos.ui.screens

// Maps an index to the key of the item at that index
internal class ScannerItemKeyLookup(private val key: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items; the list must not shrink between
     * counting and lookup.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
