/*
 * Hands the built delivery-request document list to the onLoaded callback unchanged.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun notifyDeliveryRequestDocumentsLoaded(
    onLoaded: (List<DeliveryRequestDocUi>) -> Unit,
    ui: List<DeliveryRequestDocUi>
) {
    onLoaded(ui)
}
