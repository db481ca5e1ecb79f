/*
 * Keeps composable lambdas at file level so dialogs reuse them instead of building new ones each
 * time: a back-arrow icon and button labels whose RowScope receiver matches the content slot type
 * of Material 3 buttons.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared stateless button contents used by the storno credit sale pick dialogs.
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector =
            Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад", )
}

/**
 * Renders the same text as pickCancelButtonLabel, but the two are separate values, so editing one
 * leaves the other unchanged.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

internal val pickCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

/**
 * Confirm label for the pick action.
 */
internal val pickConfirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Избери")
}
