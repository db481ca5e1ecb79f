/*
 * Back-navigation helpers that pop only when an earlier back-stack entry exists, so the start
 * destination is never popped. A time gate also drops back presses that come too close together.
 */
package com.lanlavo.fastpos.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

fun NavController.popBackStackSafely(): Boolean {
    if (previousBackStackEntry == null) return false
    popBackStack()
    return true
}

/**
 * Debounce لضغطات الرجوع لمنع إعادة فتح الشاشة.
 *
 * @return Pair(popped, newLastBackAtMs)
 */
fun NavController.popBackStackDebounced(
    lastBackAtMs: Long,
    debounceMs: Long = 500L
): Pair<Boolean, Long> {
    val now = System.currentTimeMillis()
    // Callers keep the returned time and pass it back on the next call, e.g. with the default 500,
    // a press 300 ms after the last pop is ignored.
    if (now - lastBackAtMs < debounceMs) return false to lastBackAtMs
    return if (popBackStackSafely()) true to now else false to lastBackAtMs
}

@Composable
fun rememberDebouncedNavBack(navController: NavController): DebouncedNavBack {
    return remember(navController) {
        DebouncedNavBack(navController)
    }
}
