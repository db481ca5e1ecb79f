/*
 * Builds each index's key from a function that receives both the index and its item.
 */
package com.lanlavo.fastpos.ui.screens

private class ItemKeyIndexedAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(index, items[index])
}
