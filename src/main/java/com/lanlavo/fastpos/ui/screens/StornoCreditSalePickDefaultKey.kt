package com.lanlavo.fastpos.ui.screens

// Default key for list items: no explicit key
object StornoCreditSalePickDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets an explicit key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
