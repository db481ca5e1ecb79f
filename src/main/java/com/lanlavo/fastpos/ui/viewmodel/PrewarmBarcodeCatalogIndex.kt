/*
 * Calls BarcodeCatalogIndex.forItems on the item list and ignores any value it returns.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.util.BarcodeCatalogIndex

fun prewarmBarcodeCatalogIndex(items: List<ItemDTO>) {
    BarcodeCatalogIndex.forItems(items)
}
