/*
 * Key function that returns null for every item, whatever it is.
 */
package com.lanlavo.fastpos.ui.screens

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
