/*
 * Maps a list position to a content type by applying contentType to the item there.
 */
package com.lanlavo.fastpos.ui.screens

internal class SettlementDocContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<OpenDebtDoc>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
