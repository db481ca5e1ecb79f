/*
 * Asks ScaleProtocolProbe on an IO thread to identify the scale protocol over the configured
 * bridge host, COM port and baud rate. It checks against the expected weight supplied by the
 * caller. The probe's success flag and message are published to the UI states. The probing flag is
 * cleared before any config change or save.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.DevicePreferences.ScaleDeviceConfig
import com.lanlavo.fastpos.util.ScaleProtocolProbe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Автоматична идентификация на протокола на везната (IO + UI стейт). */
internal suspend fun runScaleProbe(
    context: Context,
    expected: Double,
    scaleConfig: MutableState<ScaleDeviceConfig>,
    scaleProbing: MutableState<Boolean>,
    scaleProbeOk: MutableState<Boolean>,
    scaleProbeMessage: MutableState<String>,
) {
    // Host, port and baud are read from scaleConfig when the probe starts, so later edits do not
    // affect this run.
    val result = withContext(Dispatchers.IO) {
        ScaleProtocolProbe.probe(
            scaleConfig.value.bridgeHost,
            scaleConfig.value.bridgeComPort,
            scaleConfig.value.baudRate,
            expected,
        )
    }
    scaleProbing.value = false
    scaleProbeOk.value = result.success
    scaleProbeMessage.value = result.message
    if (result.success) {
        // The probed protocol is stored only on success, which also switches the scale on over the
        // bridge.
        scaleConfig.value = scaleConfig.value.copy(
            enabled = true,
            connectionType = DevicePreferences.SCALE_CONN_BRIDGE,
            protocolId = result.protocolId,
            protocolLabel = result.protocolLabel,
        )
        // The save comes after the state update, so the stored config matches the one the screen
        // now holds.
        DevicePreferences.saveScale(context, scaleConfig.value)
    }
}
