/*
 * Looks up the manager database name from the IP and port of a parsed manager QR result, and
 * passes the nullable result straight through.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.util.ManagerQrParser
import com.lanlavo.fastpos.util.SettingsDiagnostics

internal fun fetchManagerDatabaseName(parsed: ManagerQrParser.Result): String? {
    return SettingsDiagnostics.fetchManagerDatabaseName(parsed.managerIp, parsed.managerPort)
}
