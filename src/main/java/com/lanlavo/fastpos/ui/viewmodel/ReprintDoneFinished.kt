/*
 * Calls onFinished once, right away, with a fixed Bulgarian message meaning "no lines to print".
 */
package com.lanlavo.fastpos.ui.viewmodel

fun reprintDoneFinished(onFinished: (String) -> Unit) = onFinished("Няма редове за печат.")
