/*
 * Holds fixed composable lambdas for the operations settings section: client labels, the person,
 * clear and search icons, an empty-client-list message and an OK button label.
 */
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
 * Each property is created once with the object and, capturing no state, is reused unchanged
 * wherever it is referenced.
 */
internal object ComposableSingletonsOperationsSettingsSection {

    internal val clientLabel: @Composable () -> Unit = {
        Text(text = "Клиент")
    }

    internal val chooseClientLabel: @Composable () -> Unit = {
        Text(text = "Избери клиент…")
    }

    /**
     * A null content description makes accessibility services treat the person icon as decorative,
     * unlike the clear and search icons below, which are announced.
     */
    internal val personIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
        )
    }

    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Изчисти",
        )
    }

    internal val searchClientIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Търси клиент",
        )
    }

    internal val defaultClientLabel: @Composable () -> Unit = {
        Text(text = "Клиент по подразбиране")
    }

    /**
     * Shown when no clients are loaded; the message tells the user to open the POS once so the
     * catalogue syncs.
     */
    internal val noClientsLoadedText: @Composable () -> Unit = {
        Text(
            text = "Няма заредени клиенти. Отворете POS веднъж, за да се синхронизира каталогът.",
        )
    }

    // Content of an OutlinedButton
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}
