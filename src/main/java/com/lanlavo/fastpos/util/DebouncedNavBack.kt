/*
 * Wraps a NavController so back pops go through popBackStackDebounced, keeping the timestamp that
 * call returns for the next pop.
 */
package com.lanlavo.fastpos.util

import androidx.navigation.NavController

class DebouncedNavBack(private val navController: NavController) {

    private var lastBackAtMs: Long = 0L

    fun pop(debounceMs: Long = 500L): Boolean {
        val result = navController.popBackStackDebounced(
            lastBackAtMs = lastBackAtMs,
            debounceMs = debounceMs
        )
        lastBackAtMs = result.second
        return result.first
    }
}
