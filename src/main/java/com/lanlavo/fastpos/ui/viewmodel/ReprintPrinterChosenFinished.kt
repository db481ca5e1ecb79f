/*
 * Calls onFinished once, right away, with a fixed Bulgarian message meaning "no printer selected".
 */
package com.lanlavo.fastpos.ui.viewmodel

fun reprintPrinterChosenFinished(onFinished: (String) -> Unit) =
    onFinished("Няма избран принтер.")
