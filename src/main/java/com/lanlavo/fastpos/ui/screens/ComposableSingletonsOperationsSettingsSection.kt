package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each property holds one fixed composable lambda, built once and reused, so recomposition gets
 * the same instance instead of a new one each time.
 */
internal object ComposableSingletonsOperationsSettingsSection {

    internal val `lambda$-179208473`: @Composable () -> Unit = {
        Text(text = "Клиент")
    }

    internal val `lambda$268907112`: @Composable () -> Unit = {
        Text(text = "Избери клиент…")
    }

    /**
     * The content description is null, so screen readers skip this icon; the nearby text supplies
     * the meaning.
     */
    internal val `lambda$717022697`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
        )
    }

    /**
     * This icon's description is read aloud in place of a label, so it must stay a full word.
     */
    internal val `lambda$469174727`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Изчисти",
        )
    }

    internal val `lambda$-1750758420`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Търси клиент",
        )
    }

    internal val `lambda$-1130438089`: @Composable () -> Unit = {
        Text(text = "Клиент по подразбиране")
    }

    /**
     * This text tells the user to open the POS once so the catalogue syncs; without that, the
     * client list stays empty.
     */
    internal val `lambda$-181948360`: @Composable () -> Unit = {
        Text(
            text = "Няма заредени клиенти. Отворете POS веднъж, за да се синхронизира каталогът.",
        )
    }

    // Content of an OutlinedButton
    internal val `lambda$-1761969883`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}
