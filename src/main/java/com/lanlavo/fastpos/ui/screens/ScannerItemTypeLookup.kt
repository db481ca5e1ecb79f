package com.lanlavo.fastpos.ui.screens

// Maps an index to the content type of the item at that index
internal class ScannerItemTypeLookup(private val contentType: (Pair<String, String>) -> Any?, private val items: List<Pair<String, String>>) : (Int) -> Any? {

    /**
     * Throws for an out-of-range index, the same as the key lookup over this list.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
