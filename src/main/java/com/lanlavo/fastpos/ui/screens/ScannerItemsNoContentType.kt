package com.lanlavo.fastpos.ui.screens

/**
 * Returning null for every item gives all rows the same content type, so any row's composition can
 * be reused for any other.
 */
internal object ScannerItemsNoContentType : (Any?) -> Nothing? {
    /**
     * Creates a content type for an item.
     *
     * See [LazyListScope.items].
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
