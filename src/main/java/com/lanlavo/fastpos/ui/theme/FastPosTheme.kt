/*
 * Wraps the app's content in MaterialTheme with the default dark or light Material 3 colour
 * scheme, chosen by resolving the stored theme mode. Only the colour scheme changes; typography
 * and shapes stay Material defaults.
 */
package com.lanlavo.fastpos.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.lanlavo.fastpos.util.AppThemeMode
import com.lanlavo.fastpos.util.resolveDarkTheme

/**
 * The app's Material theme: the stored theme mode (settings' "Тема") picks the light or the dark
 * scheme; SYSTEM follows the device.
 */
@Composable
fun FastPosTheme(themeMode: AppThemeMode, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (resolveDarkTheme(themeMode)) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
