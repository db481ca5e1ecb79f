/*
 * Calls onFinished once with an empty string, so the callback gets no message text.
 */
package com.lanlavo.fastpos.ui.viewmodel

fun reprintEmptyFinished(onFinished: (String) -> Unit) = onFinished("")
