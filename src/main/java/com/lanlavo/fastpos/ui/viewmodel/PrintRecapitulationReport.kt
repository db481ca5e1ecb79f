/*
 * Prints a recapitulation report on the configured thermal printer and reports the outcome through
 * a callback. It checks that document printing is active, resolves the printer target, reads an
 * optional stored registration, builds ESC/POS bytes under the target's protocol and code page,
 * then sends them. Each exit path calls onFinished once, on the main dispatcher: with a fixed
 * message when printing is inactive or no printer resolves, otherwise with the send's returned
 * error string.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.RecapitulationReportDTO
import com.lanlavo.fastpos.data.model.RegistrationDTO
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.OrderReceiptFormatter
import com.lanlavo.fastpos.util.SettingsDiagnostics
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.printRecapitulationReport(
    app: Context,
    report: RecapitulationReportDTO,
    periodLabel: String,
    userName: String,
    objectDisplayName: String,
    onFinished: (String?) -> Unit
) {
    val prefs = AppUserPreferences.prefs(app)
    if (!OrdersViewModel.isDocumentPrintActive(prefs)) {
        withContext(Dispatchers.Main) {
            onFinished(
                "Печатът не е активен. Включете Тип печат и изберете принтер в настройките."
            )
        }
        return
    }
    val target = OrdersViewModel.resolveThermalPrinter(prefs)
        ?: run {
            withContext(Dispatchers.Main) {
                onFinished("Изберете принтер (Wi‑Fi или Bluetooth) в настройките.")
            }
            return
        }
    // Stored registration is optional; a missing or unreadable value prints without it.
    val registration = runCatching {
        val raw = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("registration_json", null)?.trim().orEmpty()
        if (raw.isEmpty()) null else Gson().fromJson(raw, RegistrationDTO::class.java)
    }.getOrNull()
    // Paper width and the current local time go into the layout, so each print carries the moment
    // its bytes were built.
    val bytes = OrderReceiptFormatter.withEscPosSettings(target.protocol, target.codePage) {
        OrderReceiptFormatter.buildRecapitulationEscPos(
            registration,
            report,
            periodLabel,
            userName,
            objectDisplayName,
            target.paperMm,
            LocalDateTime.now(),
        )
    }
    // Runs on the caller's dispatcher, so onFinished is not called until this send returns.
    val err = SettingsDiagnostics.sendThermalEscPos(
        app,
        target.type,
        target.address,
        bytes,
        target.protocol,
    )
    withContext(Dispatchers.Main) {
        onFinished(err)
    }
}
