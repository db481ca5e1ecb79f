/*
 * Passes the caller's err text to onFinished unchanged, calling it once right away.
 */
package com.lanlavo.fastpos.ui.viewmodel

fun reprintErrorFinished(onFinished: (String) -> Unit, err: String) = onFinished(err)
