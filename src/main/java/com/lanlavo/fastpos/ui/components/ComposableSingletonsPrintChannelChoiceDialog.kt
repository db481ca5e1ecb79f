/*
 * Holds two shared composable slots for a print channel choice dialog: a Bulgarian cancel label
 * and a lambda that draws nothing.
 */
package com.lanlavo.fastpos.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPrintChannelChoiceDialog {

    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Отказ")
    }

    @JvmField
    val emptyContent: @Composable () -> Unit = @Composable {}
}
