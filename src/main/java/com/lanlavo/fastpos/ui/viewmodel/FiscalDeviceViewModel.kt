/*
 * Drives manual fiscal device operations for a screen, exposing config, device status, a busy flag
 * and a result message as state flows. On creation it binds the application context to the
 * service, then loads saved preferences, binds them and queries status. Each device action goes
 * through runAction, which drops overlapping calls, clears the message, runs the call in
 * viewModelScope, turns its Result into a message and re-reads status. Cash in and out parse the
 * typed amount first and report an invalid one without calling the device.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalDeviceService
import com.lanlavo.fiscal.FiscalDeviceStatus
import com.lanlavo.fiscal.FiscalPeriodReportRequest
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Manual fiscal device operations. */
class FiscalDeviceViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * One service instance backs every action and status query; reloadConfig rebinds its config in
     * place.
     */
    private val service = FiscalDeviceService()

    private val _config = MutableStateFlow<FiscalDeviceConfig?>(null)
    val config: StateFlow<FiscalDeviceConfig?> = _config.asStateFlow()

    private val _status = MutableStateFlow<FiscalDeviceStatus?>(null)
    val status: StateFlow<FiscalDeviceStatus?> = _status.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        // The context is bound before reloadConfig, so the first status query runs with both
        // context and config set.
        service.bindAndroidContext(application)
        reloadConfig()
    }

    /**
     * Can be called again after preferences change, rebinding the service and launching a fresh
     * status query.
     */
    fun reloadConfig() {
        val c = FiscalDevicePreferences.load(getApplication())
        service.bindConfig(c)
        _config.value = c
        refreshStatus()
    }

    fun clearMessage() {
        _message.value = null
    }

    fun refreshStatus() {
        viewModelScope.launch {
            // Status stays null until the first query completes.
            _status.value = service.getStatus()
        }
    }

    private fun runAction(action: suspend () -> Result<String>) {
        // A call made while an earlier action still has busy set is dropped, not queued.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _message.value = null
            val result = action()
            _busy.value = false
            // A failure without its own message falls back to a generic error text.
            _message.value =
                result.fold(
                    onSuccess = { it },
                    onFailure = { it.message ?: "Грешка при операцията." },
                )
            // Status is re-read after each action, whether it succeeded or failed.
            refreshStatus()
        }
    }

    fun printXReport() = runAction { service.printXReport() }

    fun printZReport() = runAction { service.printZReport() }

    fun printPeriodReport(
        from: LocalDate,
        to: LocalDate,
    ) = runAction {
        service.printPeriodReport(
            FiscalPeriodReportRequest(from = from, to = to),
        )
    }

    fun syncDateTime() = runAction { service.syncDateTime() }

    fun printDuplicate() = runAction { service.printDuplicate() }

    fun printTestReceipt() = runAction { service.printTestReceipt() }

    fun printDiagnostic() = runAction { service.printDiagnostic() }

    fun emergencyCancelOpenReceipt() =
        runAction {
            service.emergencyCancelOpenReceipt()
        }

    fun cashIn(amountText: String) {
        val amount =
            parseAmount(amountText) ?: run {
                _message.value = "Невалидна сума."
                return
            }
        runAction { service.cashIn(amount) }
    }

    fun cashOut(amountText: String) {
        val amount =
            parseAmount(amountText) ?: run {
                _message.value = "Невалидна сума."
                return
            }
        runAction { service.cashOut(amount) }
    }

    private fun parseAmount(raw: String): BigDecimal? {
        // For example, " 12,50 " becomes "12.50" and parses to 12.50, while "-1" is rejected as
        // negative and "abc" fails to parse, both giving null; zero is accepted.
        val s = raw.trim().replace(',', '.')
        if (s.isEmpty()) return null
        return runCatching { BigDecimal(s) }.getOrNull()?.takeIf { it >= BigDecimal.ZERO }
    }
}
