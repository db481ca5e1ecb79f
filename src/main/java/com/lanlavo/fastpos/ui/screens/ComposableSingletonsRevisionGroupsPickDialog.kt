/*
 * Holds two fixed dialog button labels as shared composable lambdas, built once when the object is
 * first loaded.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$RevisionGroupsPickDialogKt` {

    /**
     * The RowScope receiver lets this label fill a row-scoped button content slot.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val loadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Зареди")
    }

    @Suppress("ktlint:standard:function-naming")
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отказ")
    }
}
