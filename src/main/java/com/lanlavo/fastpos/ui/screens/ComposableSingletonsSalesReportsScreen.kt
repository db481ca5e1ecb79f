/*
 * Holds three composable lambdas for the sales reports screen (a semibold title, a back icon and a
 * settings icon) as properties of one object. Each lambda is exposed through a top-level
 * composable function that only invokes the stored lambda. Callers can then write
 * SalesReportsTitle(), BackIcon() or SettingsIcon() without naming the object, and still use the
 * single shared instance.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by SalesReportsScreen. (Not named ComposableSingletons$SalesReportsScreenKt:
// the Compose compiler generates a class of that name for SalesReportsScreen.kt.)
object ComposableSingletonsSalesReportsScreen {

    internal val reportsTitle: @Composable () -> Unit = {
        Text(
            "\u0421\u043f\u0440\u0430\u0432\u043a\u0438",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * The AutoMirrored arrow flips horizontally in right-to-left layouts, so it keeps pointing in
     * the back direction.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438")
    }
}

@Composable
internal fun SalesReportsTitle() = ComposableSingletonsSalesReportsScreen.reportsTitle()

@Composable
internal fun BackIcon() = ComposableSingletonsSalesReportsScreen.backIcon()

@Composable
internal fun SettingsIcon() = ComposableSingletonsSalesReportsScreen.settingsIcon()
