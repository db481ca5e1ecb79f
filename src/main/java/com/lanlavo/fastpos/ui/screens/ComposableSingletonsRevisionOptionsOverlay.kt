/*
 * Keeps the revision options overlay's fixed icons and button labels as composable lambdas stored
 * in object properties, so each one is created once and the same instance is returned on every
 * use. The two arrow icons take no receiver and fit plain composable slots. The four labels use a
 * RowScope receiver, which matches row-scoped content slots such as a Material 3 Button's. Three
 * labels use SemiBold weight and the labelLarge style, while the close label uses default Text
 * styling. Both icons are 32 dp and have content descriptions for accessibility.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * All properties are created together when the object is first accessed, and none of them holds
 * state that changes.
 */
object `ComposableSingletons$RevisionOptionsOverlayKt` {

    // Иконка ▲
    @Suppress("ktlint:standard:function-naming")
    internal val scrollToTopIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = "Към началото на списъка",
            modifier = Modifier.size(32.dp)
        )
    }

    // Иконка ▼
    @Suppress("ktlint:standard:function-naming")
    internal val scrollToBottomIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "Към края на списъка",
            modifier = Modifier.size(32.dp)
        )
    }

    // Label: Σ
    @Suppress("ktlint:standard:function-naming")
    internal val sumLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Σ  Сумиране", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge
        )
    }

    // Label: Изчисти
    @Suppress("ktlint:standard:function-naming")
    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Изчисти", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge
        )
    }

    // Label: Изчисти стоки
    @Suppress("ktlint:standard:function-naming")
    internal val clearZeroQuantityItemsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Изчисти стоки с к-во 0", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge
        )
    }

    // Бутон Затвори
    @Suppress("ktlint:standard:function-naming")
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Затвори")
    }
}
