package com.lanlavo.fastpos.ui.screens

/** key/contentType по умолчанию для элементов LazyList: всегда null. */
private object NullItemKey : ((Any?) -> Any?) {
    /**
     * Ignores the item, so LazyList falls back to index-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
