/*
 * Finishes the callback with an empty string instead of any message text.
 */
package com.lanlavo.fastpos.ui.viewmodel

fun reportRecapitulationEmpty(onFinished: (String) -> Unit) =
    onFinished("")
