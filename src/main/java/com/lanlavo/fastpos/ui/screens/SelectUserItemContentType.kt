/*
 * Adapts a per-item contentType lambda to the index-based form that lazy lists take.
 */
package com.lanlavo.fastpos.ui.screens

private class SelectUserItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
