/*
 * Writes a database name into Compose state so that readers of it recompose.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

internal fun applyManagerDatabaseName(managerDatabaseName: MutableState<String>, dbName: String) {
    managerDatabaseName.value = dbName
}
