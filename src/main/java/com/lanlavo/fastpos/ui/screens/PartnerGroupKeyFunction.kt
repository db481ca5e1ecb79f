/*
 * Adapts an item-based key lambda to an index-based lookup over the item list.
 */
package com.lanlavo.fastpos.ui.screens

class PartnerGroupKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
