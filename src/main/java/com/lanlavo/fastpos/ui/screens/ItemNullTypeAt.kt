/*
 * Returns null for every index but still reads that item, so an out-of-range index throws.
 */
package com.lanlavo.fastpos.ui.screens

private class ItemNullTypeAt(
    private val items: List<Any?>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
