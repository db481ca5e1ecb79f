/*
 * Turns a list index into that element's key; an out-of-range index throws.
 */
package com.lanlavo.fastpos.ui.screens

internal class CatalogGroupItems(
    private val key: (CatalogGroupOption?) -> Any,
    private val items: List<CatalogGroupOption?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
