/*
 * Nested scroll connection that hides the software keyboard on every pre-scroll pass, before child
 * content scrolls.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class KeyboardHidingScrollConnection(
    private val keyboardController: SoftwareKeyboardController?
) : NestedScrollConnection {
    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        // When the controller is null, nothing is hidden.
        keyboardController?.hide()
        // Returning zero consumes nothing, so the child receives the full scroll delta.
        return Offset.Zero
    }
}
