/*
 * Calls the ready callback at once, synchronously, with no checks.
 */
package com.lanlavo.fastpos.ui.viewmodel

private fun invokeOnReady(onReady: () -> Unit) {
    onReady()
}
