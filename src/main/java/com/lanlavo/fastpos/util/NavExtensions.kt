package com.lanlavo.fastpos.util

import androidx.navigation.NavController

/**
 * مجرد اسم آخر لحماية الرجوع.
 */
fun NavController.popBackStackSafe(): Boolean {
    // Unlike popBackStackSafely, this returns popBackStack's own result.
    if (this.previousBackStackEntry == null) return false
    return this.popBackStack()
}
