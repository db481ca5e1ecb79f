/*
 * Key lambda that returns null for any item.
 */
package com.lanlavo.fastpos.ui.screens

object PartnerGroupDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
