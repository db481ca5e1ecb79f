/*
 * Routes camera hardware button presses and configured volume key presses to a caller's scan
 * callback. The effect registers a listener with CameraHardwareButtonBridge while enabled and
 * unregisters it on disable or disposal. The modifier consumes only key events the bridge matches.
 * Both read the callback through rememberUpdatedState, so a new lambda takes effect without
 * re-registering.
 */
package com.lanlavo.fastpos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import com.lanlavo.fastpos.util.CameraHardwareButtonBridge

@Composable
fun CameraHardwareScanTriggerEffect(
    enabled: Boolean,
    onLaunchCameraScan: () -> Unit
) {
    val onLaunchCameraScanState = rememberUpdatedState(onLaunchCameraScan)
    // Keyed on enabled, so toggling it disposes the old registration before a new one is made.
    DisposableEffect(enabled) {
        if (!enabled) {
            onDispose { }
        } else {
            val registration = CameraHardwareButtonBridge.register {
                onLaunchCameraScanState.value.invoke()
            }
            // The registration handle is required to unregister exactly this listener.
            onDispose {
                CameraHardwareButtonBridge.unregister(registration)
            }
        }
    }
}

fun Modifier.cameraHardwareVolumeScanKeyHandler(
    enabled: Boolean,
    onLaunchCameraScan: () -> Unit
): Modifier = composed {
    // When disabled, no key handler is attached, so volume keys behave normally.
    if (!enabled) return@composed this
    val context = LocalContext.current
    val onLaunchCameraScanState = rememberUpdatedState(onLaunchCameraScan)
    val handler = remember(context, onLaunchCameraScanState) {
        // Consumes the key event only when it is the configured volume key.
        { event: KeyEvent ->
            if (CameraHardwareButtonBridge.matchesConfiguredVolumeKey(context, event.nativeKeyEvent)) {
                onLaunchCameraScanState.value.invoke()
                true
            } else {
                false
            }
        }
    }
    // The preview pass sees the key before focused children.
    this.onPreviewKeyEvent(handler)
}
