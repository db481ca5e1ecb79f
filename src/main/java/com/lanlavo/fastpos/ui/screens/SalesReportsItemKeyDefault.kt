/*
 * A function object that ignores its argument and always returns null.
 */
package com.lanlavo.fastpos.ui.screens

object SalesReportsItemKeyDefault : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
