/*
 * A function that ignores its argument and always returns null.
 */
package com.lanlavo.fastpos.ui.screens

internal object ItemsNullKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
