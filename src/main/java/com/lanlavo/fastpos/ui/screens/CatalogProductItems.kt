package com.lanlavo.fastpos.ui.screens

/**
 * Maps a list position to the key of the product at that position; an index outside the list
 * throws.
 */
private class CatalogProductItems(
    private val key: (ItemDTO?) -> Any,
    private val items: List<ItemDTO?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
