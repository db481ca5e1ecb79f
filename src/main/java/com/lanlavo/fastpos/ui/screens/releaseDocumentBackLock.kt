/*
 * Sets the shared back-lock state to false; the body itself never suspends.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun releaseDocumentBackLock(
    documentBackLocked: MutableState<Boolean>
) {
    documentBackLocked.value = false
}
