/*
 * Returns key applied to the product at an index; an index outside items throws.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.ItemDTO

internal class CatalogProductItems(
    private val key: (ItemDTO?) -> Any,
    private val items: List<ItemDTO?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
