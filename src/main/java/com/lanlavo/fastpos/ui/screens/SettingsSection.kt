/*
 * Lists the settings sections, and each section carries its own display title.
 */
package com.lanlavo.fastpos.ui.screens

internal enum class SettingsSection(val title: String) {
    Api("Връзка"), Devices("Устройства"), Operations("Операции")
}
