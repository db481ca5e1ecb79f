/*
 * Maps an index to contentType of that list item; an out-of-range index throws.
 */
package com.lanlavo.fastpos.ui.screens

class PairedDeviceContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
