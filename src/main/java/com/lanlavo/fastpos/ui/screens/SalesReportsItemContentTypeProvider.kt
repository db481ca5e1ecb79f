package com.lanlavo.fastpos.ui.screens

/**
 * Maps a list index to the content type of the item at that index.
 */
fun <T> SalesReportsItemContentTypeProvider(
    contentType: (item: T) -> Any?,
    items: List<T>,
) = { index: Int ->
    contentType(
        items[index]
    )
}
