/*
 * Holds fixed RowScope content lambdas, each showing one Text label, so callers can pass them as
 * content slots without building a new lambda on every composition.
 */
@file:Suppress("UnusedReceiverParameter", "ObjectLiteralToLambda")

package com.lanlavo.fastpos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val checkAgainLabel: @Composable (RowScope.() -> Unit) =
    { Text("Провери отново") }

internal val settingsLabel: @Composable (RowScope.() -> Unit) =
    { Text("Настройки") }

internal val retryLabel: @Composable (RowScope.() -> Unit) =
    { Text("Опитай отново") }

internal val settingsLabelOutlined: @Composable (RowScope.() -> Unit) =
    { Text("Настройки") }
