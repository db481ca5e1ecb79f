/*
 * Turns an item key function into a lookup by index over the list.
 */
package com.lanlavo.fastpos.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
