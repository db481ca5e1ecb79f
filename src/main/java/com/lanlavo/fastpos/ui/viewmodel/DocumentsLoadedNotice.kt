/*
 * Passes a stored list of delivery request documents to the onLoaded callback when report is
 * called.
 */
package com.lanlavo.fastpos.ui.viewmodel

class DocumentsLoadedNotice(
    private val onLoaded: (List<DeliveryRequestDocUi>) -> Unit,
    private val ui: List<DeliveryRequestDocUi>
) {
    fun report() {
        onLoaded(ui)
    }
}
