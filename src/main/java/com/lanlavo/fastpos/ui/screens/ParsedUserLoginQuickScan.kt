/*
 * Holds a userCode and a cardNumber string together as one immutable value with generated
 * equality.
 */
package com.lanlavo.fastpos.ui.screens

data class ParsedUserLoginQuickScan(
    val userCode: String,
    val cardNumber: String
)
