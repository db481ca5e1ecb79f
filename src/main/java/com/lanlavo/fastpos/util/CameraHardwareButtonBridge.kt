/*
 * Sends a configured volume-key press to the most recently registered launch callback, so only the
 * newest registrant opens the camera scan. Callers keep the Registration that register returns and
 * pass it to unregister when done. handleKeyEvent first checks the event against the scanner
 * preferences, then reads the top callback under the stack lock and runs it. The stack is shared
 * state, and every access synchronizes on the stack itself.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import android.view.KeyEvent
import com.lanlavo.fastpos.scan.LandscapeCaptureActivity
import java.util.ArrayDeque

/**
 * Volume keys for opening camera scan (configurable in settings).
 */
object CameraHardwareButtonBridge {

    class Registration internal constructor(internal val onLaunch: () -> Unit)

    /**
     * Kept in registration order, and only the last entry receives key presses.
     */
    private val stack = ArrayDeque<Registration>()

    fun register(onLaunch: () -> Unit): Registration {
        val r = Registration(onLaunch)
        synchronized(stack) { stack.addLast(r) }
        return r
    }

    fun unregister(registration: Registration) {
        synchronized(stack) { stack.remove(registration) }
    }

    fun matchesConfiguredVolumeKey(context: Context, event: KeyEvent): Boolean {
        // Only the first down event passes, so key-up events and auto-repeats from a held key are
        // never matched.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return false
        // Skipped while the scan screen is already showing, so the key cannot launch a second
        // scan.
        if (LandscapeCaptureActivity.isScanScreenVisible()) return false
        if (ScannerPreferences.getMode(context) != "camera") return false
        return when (ScannerPreferences.getCameraHardwareButton(context)) {
            "volume_up" ->
                event.keyCode == KeyEvent.KEYCODE_VOLUME_UP
            "volume_down" ->
                event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            else -> false
        }
    }

    /** @return true if handled and event should be consumed */
    fun handleKeyEvent(context: Context, event: KeyEvent): Boolean {
        if (!matchesConfiguredVolumeKey(context, event)) return false
        // The callback is read under the lock but invoked after the lock is released. With no
        // registration the method returns false, so the event is not consumed.
        val cb = synchronized(stack) { stack.lastOrNull()?.onLaunch } ?: return false
        cb()
        return true
    }
}
