package com.lanlavo.fastpos.ui.screens

/**
 * A null type for every item lets any printer row reuse any other's composition.
 */
internal object PrinterItemsNoContentType : (Any?) -> Nothing? {
    /**
     * Creates a content type for an item.
     *
     * See [LazyListScope.items].
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
