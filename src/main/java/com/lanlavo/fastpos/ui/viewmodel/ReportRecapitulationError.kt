/*
 * Forwards the given error text unchanged to the completion callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

fun reportRecapitulationError(onFinished: (String) -> Unit, err: String) =
    onFinished(err)
