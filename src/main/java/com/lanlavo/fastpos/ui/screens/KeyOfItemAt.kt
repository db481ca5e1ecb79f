/*
 * Maps a list index to the key computed for that item.
 */
package com.lanlavo.fastpos.ui.screens

private class KeyOfItemAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
