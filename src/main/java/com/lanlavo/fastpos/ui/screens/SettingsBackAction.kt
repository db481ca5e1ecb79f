/*
 * Builds a back-press callback that calls handleSettingsBack with the same lastSettingsBackAt
 * state on every press.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavController

internal fun settingsBackAction(
    onRootSettingsBack: () -> Unit,
    navController: NavController,
    lastSettingsBackAt: MutableLongState
): () -> Unit =
    { handleSettingsBack(onRootSettingsBack, navController, lastSettingsBackAt) }
