/*
 * Shows the configured fiscal device's status and runs its manual operations, each through
 * FiscalDeviceViewModel. The screen collects the view model's config, status, busy and message
 * flows. Every action button is disabled while busy, and each outcome comes back as message text.
 * One nullable FiscalDialog value picks the single dialog on screen. Opening one from the main
 * buttons clears the previous message, and every dialog action closes the dialog before it calls
 * the view model. The period and service dialogs hand over directly to the custom-period and
 * emergency-confirm dialogs.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.components.CompactMonthDatePickerDialog
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.backIcon
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.byChoiceButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.calendarIcon
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.cancelFiscalWarningText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.currentMonthButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.dateFormatText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.dateTimeSyncButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.depositButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.diagnosticsButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.duplicateButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.emergencyCloseOnBonText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.emergencyClosedText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.emptyOne
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.emptyThree
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.fiscalDeviceTitle
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.noLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.noLabelTwo
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.periodByChoiceText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.periodicReportLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.periodicReportText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.previousMonthButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.previousYearButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.printTextButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.refuseOutlinedButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.refuseTextOne
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.refuseTextThree
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.refuseTextTwo
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.serviceInOutLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.serviceInOutText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.serviceLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.serviceText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.sumLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.updateStatusLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.withdrawButton
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.xReportLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.yesLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.yesLabelTwo
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.zReportConfirmText
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.zReportLabel
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsFiscalDeviceScreenKt.zReportText
import com.lanlavo.fastpos.ui.viewmodel.FiscalDeviceViewModel
import com.lanlavo.fastpos.util.formatDdMmYyyyInput
import com.lanlavo.fastpos.util.localDateToDdMmYyyy
import com.lanlavo.fastpos.util.parseDdMmYyyyToLocalDate
import com.lanlavo.fastpos.util.rememberDebouncedNavBack
import java.time.LocalDate
import java.time.YearMonth

/** Which of the fiscal device screen's dialogs is open. */
private enum class FiscalDialog { Z_CONFIRM, EMERGENCY_CONFIRM, CASH, PERIOD, CUSTOM_PERIOD, SERVICE }

/**
 * Manual operations on the configured fiscal device (reached from the home tile): its status,
 * the daily X and Z reports, period reports, service cash in/out and the service functions. The
 * device itself is configured in the settings' devices tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FiscalDeviceScreen(
    navController: NavController,
    viewModel: FiscalDeviceViewModel = viewModel(),
) {
    // The four flows are collected as Compose state, so any change to config, status, busy or
    // message recomposes the screen.
    val config by viewModel.config.collectAsState()
    val status by viewModel.status.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val message by viewModel.message.collectAsState()
    // Back navigation goes through rememberDebouncedNavBack rather than popping navController
    // directly.
    val navBack = rememberDebouncedNavBack(navController)
    // A single nullable value means at most one dialog is open at a time. Null means none is open,
    // and assigning another constant swaps one dialog for the next.
    var dialog by remember { mutableStateOf<FiscalDialog?>(null) }
    // The main buttons use this helper. The PERIOD→CUSTOM_PERIOD and SERVICE→EMERGENCY_CONFIRM
    // hand-overs assign dialog directly, and their message was already cleared when the first
    // dialog opened.
    val openDialog: (FiscalDialog) -> Unit = {
        // A dialog opens on a clean slate: the last outcome belongs to the previous operation.
        viewModel.clearMessage()
        dialog = it
    }
    // Dialog actions call this before the view model, so the dialog is already gone when the
    // operation starts.
    val closeDialog = { dialog = null }

    // The dialogs are composed after the Scaffold in the same function, so they draw over it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = fiscalDeviceTitle,
                navigationIcon = { IconButton(onClick = { navBack.pop() }, content = backIcon) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The status card has two parts: the saved config's summary, then whatever the last
            // status check returned.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // With no saved config, no summary line is shown, but the status part still
                    // renders.
                    config?.let { Text(it.summaryLine(), style = MaterialTheme.typography.titleMedium) }
                    // Copying the delegated state into a local val lets the compiler smart-cast it
                    // to non-null below.
                    val s = status
                    // A null status means no check result has arrived yet, so a "checking" text
                    // stands in for all the fields.
                    if (s == null) {
                        Text("Проверка на устройството…")
                    } else {
                        // Each following field is nullable and is skipped when the device did not
                        // report it.
                        Text(if (s.connected) "Свързано" else "Няма връзка")
                        s.deviceModel?.let { Text("Модел: $it") }
                        s.serialNumber?.let { Text("Сериен номер: $it") }
                        s.fiscalMemoryNumber?.let { Text("Фискална памет: $it") }
                        // isFiscalized is a nullable Boolean: true and false each get a label, and
                        // null shows nothing.
                        s.isFiscalized?.let { Text(if (it) "Фискализирано" else "Нефискализирано") }
                        // The status message is drawn in the error colour.
                        s.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                    // Refreshing is a view model call with no dialog, and it is disabled while
                    // busy like every other action.
                    OutlinedButton(onClick = viewModel::refreshStatus, enabled = !busy, content = updateStatusLabel)
                }
            }
            // Only the X report runs at once. The Z report, periods, cash and service buttons each
            // open a dialog first.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = viewModel::printXReport, enabled = !busy, content = xReportLabel)
                Button(onClick = { openDialog(FiscalDialog.Z_CONFIRM) }, enabled = !busy, content = zReportLabel)
                Button(onClick = { openDialog(FiscalDialog.PERIOD) }, enabled = !busy, content = periodicReportLabel)
                OutlinedButton(onClick = { openDialog(FiscalDialog.CASH) }, enabled = !busy, content = serviceInOutLabel)
                OutlinedButton(onClick = { openDialog(FiscalDialog.SERVICE) }, enabled = !busy, content = serviceLabel)
            }
            // The progress bar and the disabled buttons both follow busy, so they appear and clear
            // together.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The message is the last operation's result. It stays until the next dialog opens or
            // the view model changes it.
            message?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        }
    }

    // Each branch closes through closeDialog on dismissal, and every non-null branch leads to at
    // most one view model call.
    when (dialog) {
        // The Z report only runs after an explicit yes in ConfirmDialog, which closes itself
        // before calling printZReport.
        FiscalDialog.Z_CONFIRM -> ConfirmDialog(zReportText, zReportConfirmText, yesLabel, noLabel, closeDialog) {
            viewModel.printZReport()
        }
        // Reached only from the service dialog's emergency button. It closes the same way as the Z
        // confirmation.
        FiscalDialog.EMERGENCY_CONFIRM ->
            ConfirmDialog(emergencyClosedText, cancelFiscalWarningText, yesLabelTwo, noLabelTwo, closeDialog) {
                viewModel.emergencyCancelOpenReceipt()
            }
        // The typed amount is passed on unchanged as a String, and the dialog closes before the
        // cash call.
        FiscalDialog.CASH -> CashInOutDialog(
            onDismiss = closeDialog,
            onCashIn = {
                closeDialog()
                viewModel.cashIn(it)
            },
            onCashOut = {
                closeDialog()
                viewModel.cashOut(it)
            },
        )
        // The three fixed periods print as soon as they are tapped. There is no separate confirm
        // step, and the dialog's only button dismisses it.
        FiscalDialog.PERIOD -> AlertDialog(
            onDismissRequest = closeDialog,
            confirmButton = emptyThree,
            dismissButton = { TextButton(onClick = closeDialog, content = refuseTextOne) },
            title = periodicReportText,
            text = {
                val printPeriod: (LocalDate, LocalDate) -> Unit = { from, to ->
                    closeDialog()
                    viewModel.printPeriodReport(from, to)
                }
                val month = YearMonth.now()
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Uses the whole previous calendar month, from day 1 to atEndOfMonth. For
                    // example, in March it prints February 1 to February 28, or 29 in a leap year.
                    OutlinedButton(
                        onClick = { month.minusMonths(1).let { printPeriod(it.atDay(1), it.atEndOfMonth()) } },
                        modifier = Modifier.fillMaxWidth(),
                        content = previousMonthButton,
                    )
                    // Covers the whole previous calendar year, January 1 to December 31, not the
                    // last twelve months.
                    OutlinedButton(
                        onClick = {
                            val year = month.year - 1
                            printPeriod(LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = previousYearButton,
                    )
                    // The current month runs up to today: the device has no turnover after it.
                    OutlinedButton(
                        onClick = { printPeriod(month.atDay(1), LocalDate.now()) },
                        modifier = Modifier.fillMaxWidth(),
                        content = currentMonthButton,
                    )
                    // Replaces this dialog with the custom-period one without closing it first, so
                    // nothing prints from here.
                    OutlinedButton(
                        onClick = { dialog = FiscalDialog.CUSTOM_PERIOD },
                        modifier = Modifier.fillMaxWidth(),
                        content = byChoiceButton,
                    )
                }
            },
        )
        // Same handling as the fixed periods: close, then printPeriodReport with the two dates
        // CustomPeriodDialog has validated.
        FiscalDialog.CUSTOM_PERIOD -> CustomPeriodDialog(
            onDismiss = closeDialog,
            onPrint = { from, to ->
                closeDialog()
                viewModel.printPeriodReport(from, to)
            },
        )
        // A menu of service functions, each closing the menu and then calling the view model
        // directly.
        FiscalDialog.SERVICE -> AlertDialog(
            onDismissRequest = closeDialog,
            confirmButton = emptyOne,
            dismissButton = { TextButton(onClick = closeDialog, content = refuseTextThree) },
            title = serviceText,
            text = {
                val run: (() -> Unit) -> Unit = { action ->
                    closeDialog()
                    action()
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Passing the bound reference keeps the call deferred until run invokes it.
                    OutlinedButton(
                        onClick = { run(viewModel::printDuplicate) },
                        modifier = Modifier.fillMaxWidth(),
                        content = duplicateButton,
                    )
                    OutlinedButton(
                        onClick = { run(viewModel::syncDateTime) },
                        modifier = Modifier.fillMaxWidth(),
                        content = dateTimeSyncButton,
                    )
                    OutlinedButton(
                        onClick = { run(viewModel::printDiagnostic) },
                        modifier = Modifier.fillMaxWidth(),
                        content = diagnosticsButton,
                    )
                    // Cancelling an open receipt loses it, so it asks once more.
                    OutlinedButton(
                        onClick = { dialog = FiscalDialog.EMERGENCY_CONFIRM },
                        modifier = Modifier.fillMaxWidth(),
                        content = emergencyCloseOnBonText,
                    )
                }
            },
        )
        // No dialog is open, so nothing is drawn.
        null -> Unit
    }
}

/** Asks before an operation that cannot be undone; [onConfirm] runs after the dialog closes. */
@Composable
private fun ConfirmDialog(
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    yes: @Composable RowScope.() -> Unit,
    no: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The yes button calls onDismiss before onConfirm, so the dialog is closed by the time the
    // operation starts. Tapping outside or pressing no only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onConfirm()
                },
                content = yes,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = no) },
        title = title,
        text = text,
    )
}

/** Service cash in or out: the amount as typed goes to the view model, which checks it. */
@Composable
private fun CashInOutDialog(
    onDismiss: () -> Unit,
    onCashIn: (String) -> Unit,
    onCashOut: (String) -> Unit,
) {
    // The amount lives only while the dialog is composed, so each reopening starts with an empty
    // field.
    var amount by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = emptyOne,
        title = serviceInOutText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The Decimal keyboard is only a hint. Nothing here filters the text, and any
                // string the user types reaches the view model.
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = sumLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Deposit, withdraw and cancel share the row in equal thirds.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both actions send the same current text, and the caller decides the
                    // direction and closes the dialog.
                    Button(onClick = { onCashIn(amount) }, modifier = Modifier.weight(1f), content = depositButton)
                    Button(onClick = { onCashOut(amount) }, modifier = Modifier.weight(1f), content = withdrawButton)
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), content = refuseOutlinedButton)
                }
            }
        },
    )
}

/** A period report between two typed or picked dates (ДД.ММ.ГГГГ). */
@Composable
private fun CustomPeriodDialog(
    onDismiss: () -> Unit,
    onPrint: (LocalDate, LocalDate) -> Unit,
) {
    // today is fixed when the dialog opens and is reused for the defaults, the fallback and the
    // picker's upper limit.
    val today = remember { LocalDate.now() }
    // The dialog opens with the current month so far: from the 1st of this month to today.
    var start by remember { mutableStateOf(dateFieldValue(today.withDayOfMonth(1))) }
    var end by remember { mutableStateOf(dateFieldValue(today)) }
    // Null means the calendar picker is closed; otherwise the value says which field the picked
    // date goes into.
    var calendarField by remember { mutableStateOf<FiscalPeriodCalendarField?>(null) }
    // Both fields are re-parsed on every recomposition. Incomplete or invalid text gives null,
    // which disables printing.
    val from = parseDdMmYyyyToLocalDate(start.text)
    val to = parseDdMmYyyyToLocalDate(end.text)

    // Print is enabled only when both dates parse and from is not after to, so equal dates give a
    // one-day report. For example, From 15.03 and To 01.03 leaves it disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (from != null && to != null) onPrint(from, to) },
                enabled = from != null && to != null && !from.isAfter(to),
                content = printTextButton,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = refuseTextTwo) },
        title = periodByChoiceText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every edit goes through formatDdMmYyyyInput together with the field's previous
                // value before it is stored.
                PeriodDateField("От дата", start, { start = formatDdMmYyyyInput(start, it) }) {
                    calendarField = FiscalPeriodCalendarField.START
                }
                PeriodDateField("До дата", end, { end = formatDdMmYyyyInput(end, it) }) {
                    calendarField = FiscalPeriodCalendarField.END
                }
            }
        },
    )

    // The picker opens on the selected field's parsed date, or on today if that field is not valid
    // yet. It cannot pick a day after today.
    calendarField?.let { field ->
        val initial = (if (field == FiscalPeriodCalendarField.START) from else to) ?: today
        CompactMonthDatePickerDialog(
            initialDate = initial,
            onDismiss = { calendarField = null },
            onConfirm = { date ->
                if (field == FiscalPeriodCalendarField.START) start = dateFieldValue(date) else end = dateFieldValue(date)
                calendarField = null
            },
            maxDate = today,
        )
    }
}

/**
 * A date text field with a numeric keyboard and a calendar icon that calls onOpenCalendar.
 */
@Composable
private fun PeriodDateField(
    label: String,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onOpenCalendar: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = dateFormatText,
        trailingIcon = { IconButton(onClick = onOpenCalendar, content = calendarIcon) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/**
 * Places the cursor at the end of the formatted date, so typing after a pick or after the defaults
 * continues from the last character.
 */
private fun dateFieldValue(date: LocalDate): TextFieldValue =
    localDateToDdMmYyyy(date).let { TextFieldValue(it, TextRange(it.length)) }
