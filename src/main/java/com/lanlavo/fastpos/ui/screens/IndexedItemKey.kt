/*
 * Maps a list index to a key built from the index and its item.
 */
package com.lanlavo.fastpos.ui.screens

private class IndexedItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(itemIndex: Int): Any = key(itemIndex, items[itemIndex])
}
