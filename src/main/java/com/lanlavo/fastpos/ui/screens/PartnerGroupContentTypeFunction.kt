/*
 * Adapts an item-based content-type lambda to an index-based lookup over the item list.
 */
package com.lanlavo.fastpos.ui.screens

class PartnerGroupContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
