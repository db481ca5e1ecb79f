/*
 * Defines fixed composable lambdas, each drawing one icon or Bulgarian text, to pass into
 * Material3 slots. As top-level vals they are created once and reused on every recomposition.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The second argument is the content description read by accessibility services.
 */
internal val settingsBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }

internal val managerIpLabel: @Composable () -> Unit = { Text("Manager IP адрес") }

internal val managerPortLabel: @Composable () -> Unit = { Text("Manager порт") }

/**
 * The RowScope receiver matches the content slot type of Material3 buttons.
 */
internal val scanManagerQrButtonContent: @Composable RowScope.() -> Unit = { Text("Сканирай QR от Мениджъра") }

internal val saveButtonContent: @Composable RowScope.() -> Unit = { Text("Запази") }

internal val newManagerConnectionTitle: @Composable () -> Unit = { Text("Нова връзка с Мениджъра") }

internal val confirmYesButtonContent: @Composable RowScope.() -> Unit = { Text("Да") }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Отказ") }
