package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * These lambdas capture no state, so one shared instance per property can serve every call site in
 * the orders list screen. The name has no `$`, so it does not clash with the class the Compose
 * compiler generates for OrdersListScreen.kt.
 */
internal object ComposableSingletonsOrdersListScreenKt {

    internal val fastPosTitle: @Composable () -> Unit = {
        Text(
            text = "FastPOS",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val switchUserIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = "Смяна на потребител",
        )
    }

    /**
     * The auto-mirrored icon flips in right-to-left layouts, which the plain icon would not do.
     */
    internal val logoutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = "Изход",
        )
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Настройки",
        )
    }

    // Content of a Button
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "ОК")
    }

    /**
     * The letters are spaced on purpose to make the warning stand out, so screen readers may read
     * them one by one.
     */
    internal val attentionLabel: @Composable () -> Unit = {
        Text(text = "!!! В Н И М А Н И Е !!!")
    }
}
