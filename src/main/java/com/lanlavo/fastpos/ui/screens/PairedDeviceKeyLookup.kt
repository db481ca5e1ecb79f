/*
 * Maps an index to key of that list item; an out-of-range index throws.
 */
package com.lanlavo.fastpos.ui.screens

class PairedDeviceKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
