/*
 * Shared fixed values: a till number and a test VAT group letter.
 */
package com.lanlavo.fiscal

object FiscalConstants {
    const val TILL_NUMBER = "1"
    const val TEST_VAT_GROUP = "Б"
}
