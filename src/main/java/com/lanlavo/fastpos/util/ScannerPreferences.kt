/*
 * Reads the scanner input mode and the camera hardware-button choice from AppUserPreferences. Both
 * fall back to "none" when nothing, or a null, is stored.
 */
package com.lanlavo.fastpos.util

import android.content.Context

/** Режим на скенера за въвеждане и бутонът, който отваря камерата. */
object ScannerPreferences {

    const val PREF_MODE = "scanner_input_mode"
    const val PREF_CAMERA_HW_BUTTON = "scanner_camera_hw_button"

    /** Without a scanner the login field keeps the on-screen keyboard. */
    fun defaultMode(): String = "none"

    /** none | builtin | camera | bluetooth | bridge */
    fun getMode(context: Context): String =
        AppUserPreferences.prefs(context).getString(PREF_MODE, defaultMode()) ?: defaultMode()

    /** none | volume_up | volume_down */
    fun getCameraHardwareButton(context: Context): String =
        AppUserPreferences.prefs(context).getString(PREF_CAMERA_HW_BUTTON, "none") ?: "none"
}
