package com.lanlavo.fastpos.ui.screens

/**
 * Maps a list index to the key of the item at that index.
 */
fun <T> SalesReportsItemKeyProvider(
    key: (item: T) -> Any?,
    items: List<T>,
) = { index: Int ->
    key(
        items[index]
    )
}
