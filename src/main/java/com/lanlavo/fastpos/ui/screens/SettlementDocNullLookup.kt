/*
 * Returns null for every argument, ignoring the value passed in.
 */
package com.lanlavo.fastpos.ui.screens

object SettlementDocNullLookup : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
