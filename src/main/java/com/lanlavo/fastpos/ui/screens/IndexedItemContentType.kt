package com.lanlavo.fastpos.ui.screens

private class IndexedItemContentType<T>(
    private val items: List<T>,
) : Function1<Int, Any?> {
    // No content type is set; the item is only looked up to check the index.
    override fun invoke(itemIndex: Int): Any? {
        items[itemIndex]
        return null
    }
}
