/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.lanlavo.fastpos.ui.screens

class StornoCreditSalePickKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
