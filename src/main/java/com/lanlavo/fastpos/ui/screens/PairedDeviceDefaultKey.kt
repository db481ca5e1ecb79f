/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package com.lanlavo.fastpos.ui.screens

object PairedDeviceDefaultKey : (Any) -> Nothing? {
    override fun invoke(pair: Any): Nothing? = null
}
