/*
 * Maps a list index to the content type of the item at that index.
 */
package com.lanlavo.fastpos.ui.screens

private class ContentTypeOfItemAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
