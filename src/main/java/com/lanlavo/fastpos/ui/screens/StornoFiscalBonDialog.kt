/*
 * Shows a wide dialog where the user checks and edits the details of an earlier fiscal receipt
 * before confirming its reversal (storno). The caller passes a prefilled StornoFiscalBonFormData,
 * or null while none is available, together with loading and error flags. Every field is copied
 * into local Compose state keyed on that form, so a different form value throws away the user's
 * edits. On each recomposition the edited fields are rebuilt into a new StornoFiscalBonFormData,
 * and a verification UNP is derived from it and compared with the stored UNP. The refresh and
 * cancel buttons only call caller callbacks, while confirm passes the rebuilt snapshot to
 * onConfirm.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanlavo.fastpos.util.StornoFiscalBonFormData
import com.lanlavo.fastpos.util.StornoFiscalBonReason
import com.lanlavo.fastpos.util.StornoFiscalBonUnpHelper

/**
 * A null form means no data is available yet; loading replaces the whole field list with a
 * spinner; error is shown above the fields, and its color depends on whether a form exists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StornoFiscalBonDialog(
    form: StornoFiscalBonFormData?,
    loading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onRefreshFromDevice: () -> Unit,
    onConfirm: (StornoFiscalBonFormData) -> Unit
) {
    // Each field is remembered with form as key, so a form that is not equal to the previous one
    // recreates the state from it and discards local edits; a null form gives empty strings.
    var fiscalMemoryNumber by remember(form) { mutableStateOf(form?.fiscalMemoryNumber.orEmpty()) }
    var fiscalMemoryHint by remember(form) { mutableStateOf(form?.fiscalMemoryHint) }
    // Starts true only when there is no form yet, so the fiscal memory field shows a spinner until
    // a form arrives and the effect below recomputes the flag.
    var fiscalMemoryLoading by remember(form) { mutableStateOf(form == null) }
    var fiscalDeviceNumber by remember(form) { mutableStateOf(form?.fiscalDeviceNumber.orEmpty()) }
    var operatorNumber by remember(form) { mutableStateOf(form?.operatorNumber.orEmpty()) }
    var saleNumber by remember(form) { mutableStateOf(form?.saleNumber.orEmpty()) }
    var receiptNumber by remember(form) { mutableStateOf(form?.receiptNumber.orEmpty()) }
    var receiptDateTime by remember(form) { mutableStateOf(form?.receiptDateTime.orEmpty()) }
    // Falls back to RETURN when there is no form to take a reason from.
    var selectedReason by remember(form) { mutableStateOf(form?.reason ?: StornoFiscalBonReason.RETURN) }
    // Not keyed on form, so an open reason menu stays open when the form changes.
    var reasonMenuExpanded by remember { mutableStateOf(false) }

    // Rebuilt on every recomposition from the live field values, so onConfirm receives exactly
    // what is on screen when the button is clicked; storedUnp is taken untrimmed from the form
    // because it is not editable here.
    val formData = StornoFiscalBonFormData(
        fiscalMemoryNumber = fiscalMemoryNumber,
        fiscalDeviceNumber = fiscalDeviceNumber,
        operatorNumber = operatorNumber,
        saleNumber = saleNumber,
        receiptNumber = receiptNumber,
        reason = selectedReason,
        receiptDateTime = receiptDateTime,
        storedUnp = form?.storedUnp.orEmpty()
    )
    // Derived from the edited fields, so it changes as the user types; the confirm button stays
    // disabled while it is blank.
    val verificationUnp = formData.verificationUnp()

    // Trimmed copy, used only for display and comparison.
    val storedUnp = form?.storedUnp?.trim().orEmpty()
    // A stored UNP always takes precedence, and the computed one is used only when nothing is
    // stored. Example: if the stored UNP is blank and the computed one is empty, the result is
    // empty and the box below shows a dash.
    val unpForStorno = storedUnp.takeIf { it.isNotBlank() } ?: verificationUnp
    // Counts as matching when either side is empty, so a mismatch can only be reported when both
    // UNPs exist and the helper says they do not match.
    val unpMatchesStored = storedUnp.isEmpty() || verificationUnp.isEmpty() ||
        StornoFiscalBonUnpHelper.unpMatchesForStorno(storedUnp, verificationUnp)

    // Runs after composition each time form changes. It reassigns the form's values, which the
    // keyed remember calls already hold, and also recomputes the loading flag and lets the
    // operator from the stored UNP replace the one typed in the form.
    LaunchedEffect(form) {
        // While the form is null, the fields keep their empty defaults and fiscalMemoryLoading
        // stays true.
        if (form == null) return@LaunchedEffect
        fiscalMemoryNumber = form.fiscalMemoryNumber
        fiscalDeviceNumber = form.fiscalDeviceNumber
        operatorNumber = form.operatorNumber
        saleNumber = form.saleNumber
        receiptNumber = form.receiptNumber
        receiptDateTime = form.receiptDateTime
        selectedReason = form.reason
        fiscalMemoryHint = form.fiscalMemoryHint
        // Example: a blank number with a hint shows the hint instead of the spinner, while a blank
        // number with no hint keeps the spinner.
        fiscalMemoryLoading = form.fiscalMemoryNumber.isBlank() && form.fiscalMemoryHint == null
        // Операторът от записания УНП има предимство пред стойността от формата.
        StornoFiscalBonUnpHelper.parseUnp(form.storedUnp)?.let { parsed ->
            parsed.operator?.let { operator ->
                operatorNumber = StornoFiscalBonUnpHelper.normalizeOperator(operator)
            }
        }
    }

    // Platform default width is turned off so that the Surface's 96% width is not capped by the
    // dialog's standard width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Height is kept between 480 and 720 dp, and the field list below scrolls inside that
        // range.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .heightIn(min = 480.dp, max = 720.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 4.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Сторно фискален бон",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Попълнете данни за оригиналната касова бележка. Полетата се попълват автоматично, но могат да се редактират.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // While loading, only the fields are replaced by a spinner; the button row below
                // stays visible, with confirm disabled.
                if (loading) {
                    BoxLoading()
                } else {
                    // weight(1f) gives this scrolling list the leftover height, so the action row
                    // stays pinned at the bottom instead of being pushed out of view.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Blank errors are not shown. Without a form the message uses the error
                        // color; with a form it uses tertiary, so it reads as a note next to
                        // usable data.
                        error?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it,
                                color = if (form == null) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.tertiary
                                }
                            )
                        }

                        // Typing a non-blank value clears the hint, which also removes the
                        // supporting text and the error outline.
                        OutlinedTextField(
                            value = fiscalMemoryNumber,
                            onValueChange = {
                                fiscalMemoryNumber = it
                                if (it.isNotBlank()) fiscalMemoryHint = null
                            },
                            label = { Text("Номер фискална памет") },
                            trailingIcon = if (fiscalMemoryLoading && fiscalMemoryNumber.isBlank()) {
                                {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp
                                    )
                                }
                            } else {
                                null
                            },
                            supportingText = when {
                                // The spinner and loading text appear only while the flag is set
                                // and the field is still blank, so typing a number hides them even
                                // though the flag itself is not cleared.
                                fiscalMemoryLoading && fiscalMemoryNumber.isBlank() -> {
                                    { Text("Зареждане от ФУ…") }
                                }
                                // Any hint is shown in the error color, but the field outline
                                // turns red only when the hint equals one exact text, compared as
                                // a string.
                                fiscalMemoryHint != null -> {
                                    {
                                        Text(
                                            fiscalMemoryHint.orEmpty(),
                                            color = MaterialTheme.colorScheme.error
                                        )
                                    }
                                }
                                else -> null
                            },
                            isError = fiscalMemoryHint == "Няма връзка с ФУ",
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        OutlinedTextField(
                            value = fiscalDeviceNumber,
                            onValueChange = { fiscalDeviceNumber = it },
                            label = { Text("Номер ФУ") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // Edits here change verificationUnp, so they can make it disagree with the
                        // stored UNP and show the mismatch warning; the stored UNP still remains
                        // the one used for the storno.
                        OutlinedTextField(
                            value = operatorNumber,
                            onValueChange = { operatorNumber = it },
                            label = { Text("Номер оператор") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        OutlinedTextField(
                            value = saleNumber,
                            onValueChange = { saleNumber = it },
                            label = { Text("Номер продажба") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // Must be non-blank for confirm to be enabled.
                        OutlinedTextField(
                            value = receiptNumber,
                            onValueChange = { receiptNumber = it },
                            label = { Text("Номер бележка") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // Read-only dropdown: tapping the anchor toggles the menu, and the field
                        // itself cannot be typed into.
                        ExposedDropdownMenuBox(
                            expanded = reasonMenuExpanded,
                            onExpandedChange = { reasonMenuExpanded = !reasonMenuExpanded },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            OutlinedTextField(
                                value = selectedReason.label,
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Причина") },
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = reasonMenuExpanded)
                                },
                                modifier = Modifier
                                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                                    .fillMaxWidth()
                            )
                            ExposedDropdownMenu(
                                expanded = reasonMenuExpanded,
                                onDismissRequest = { reasonMenuExpanded = false }
                            ) {
                                // Lists every reason in declaration order; choosing one stores it
                                // and closes the menu.
                                StornoFiscalBonReason.entries.forEach { reason ->
                                    DropdownMenuItem(
                                        text = { Text(reason.label) },
                                        onClick = {
                                            selectedReason = reason
                                            reasonMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }

                        // Free text. The placeholder suggests a format, but nothing here parses or
                        // checks it, beyond requiring it to be non-blank for confirm.
                        OutlinedTextField(
                            value = receiptDateTime,
                            onValueChange = { receiptDateTime = it },
                            label = { Text("Дата и време продажба") },
                            placeholder = { Text("дд.мм.гггг чч:мм") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // Only calls the caller's callback; the fields change only if the caller
                        // then passes a different form, which resets them through the keyed state.
                        OutlinedButton(
                            onClick = onRefreshFromDevice,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = null)
                            Text("  Обнови от ФУ / БД")
                        }

                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                            shape = MaterialTheme.shapes.medium
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(
                                    "УНП за сверка",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // Shows unpForStorno, the value that applies to the storno, or a
                                // dash when both UNPs are empty.
                                Text(
                                    unpForStorno.ifBlank { "—" },
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Bold
                                )
                                // The stored UNP line and any warning appear only when a stored
                                // UNP exists.
                                if (storedUnp.isNotEmpty()) {
                                    Text(
                                        "Записан УНП: $storedUnp",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    // Shown when both UNPs exist and the helper finds they do not
                                    // match; because storedUnp is non-empty inside this block, the
                                    // first message is the one displayed.
                                    if (!unpMatchesStored && verificationUnp.isNotEmpty()) {
                                        val warnText = if (storedUnp.isNotEmpty()) {
                                            "Операторът в полетата не съвпада с записания УНП — " +
                                                "за сторно се ползва записаният УНП."
                                        } else {
                                            "УНП не съвпада с записа — проверете полетата."
                                        }
                                        Text(
                                            warnText,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.error
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Placed outside the loading branch, so cancel stays available while data is
                // loading.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Отказ")
                    }
                    // Device, operator and sale numbers are not required; only the fiscal memory
                    // number, receipt number, date-time and a non-blank verification UNP are.
                    FilledTonalButton(
                        onClick = { onConfirm(formData) },
                        modifier = Modifier.weight(1f),
                        enabled = !loading &&
                            fiscalMemoryNumber.isNotBlank() &&
                            receiptNumber.isNotBlank() &&
                            receiptDateTime.isNotBlank() &&
                            verificationUnp.isNotBlank()
                    ) {
                        Text("Потвърди сторно")
                    }
                }
            }
        }
    }
}

/**
 * Spinner with a caption, shown instead of the field list while loading is true.
 */
@Composable
private fun BoxLoading() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Text("Зареждане на данни за сторно…")
    }
}
