/*
 * Keeps six fixed pieces of overlay UI (three text labels, two icons and an empty-list message) as
 * composable lambdas held in properties of one object, so every caller gets the same instance.
 * Each lambda's receiver type decides where it fits: the RowScope ones go into row-shaped slots
 * such as button content, the LazyItemScope one goes inside a lazy list item, and the plain ones
 * go into icon slots.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by RevisionWeightCountOverlay.
object `ComposableSingletons$RevisionWeightCountOverlayKt` {

    /**
     * maxLines = 1 keeps this label on a single line in a narrow row, so longer text is cut off
     * instead of wrapping.
     */
    internal val countingLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u0411\u0440\u043e\u0435\u043d\u0435",
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val cameraIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = "\u041a\u0430\u043c\u0435\u0440\u0430")
    }

    internal val noScansText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u041d\u044f\u043c\u0430 \u0441\u043a\u0430\u043d\u0438\u0440\u0430\u043d\u0438\u044f.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "\u0418\u0437\u0442\u0440\u0438\u0439")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043a\u0430\u0437")
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("\u0413\u043e\u0442\u043e\u0432\u043e")
    }
}
