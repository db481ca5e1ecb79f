package com.lanlavo.fastpos.ui.screens

// Maps an index to the content type of the item at that index
internal class PrinterItemTypeLookup(private val contentType: (Pair<String, String>) -> Any?, private val items: List<Pair<String, String>>) : (Int) -> Any? {

    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
