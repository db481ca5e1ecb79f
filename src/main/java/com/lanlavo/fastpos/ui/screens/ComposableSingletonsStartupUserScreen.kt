/*
 * Holds composable lambdas for one settings icon and several button labels, created once as
 * top-level vals so the same instances are passed on every recomposition.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val startupSettingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, "Настройки") }

internal val nextButtonContent: @Composable RowScope.() -> Unit = { Text("Напред") }

internal val backButtonContent: @Composable RowScope.() -> Unit = { Text("Назад") }

internal val connectionSetupButtonContent: @Composable RowScope.() -> Unit = { Text("Настройка Връзка") }

internal val settingsButtonContent: @Composable RowScope.() -> Unit = { Text("Настройки") }

/**
 * Draws the same text as connectionSetupButtonContent, yet is a separate lambda instance with its
 * own name.
 */
internal val connectionSetupSecondaryButtonContent: @Composable RowScope.() -> Unit = { Text("Настройка Връзка") }
