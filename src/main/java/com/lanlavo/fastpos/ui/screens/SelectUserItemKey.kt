/*
 * Adapts a per-item key lambda to the index-based form that lazy lists take.
 */
package com.lanlavo.fastpos.ui.screens

private class SelectUserItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
