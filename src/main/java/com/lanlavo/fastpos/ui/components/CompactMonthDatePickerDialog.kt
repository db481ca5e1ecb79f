/*
 * A Compose date picker dialog that keeps a selected date, a visible month, a manual date text
 * field and an optional day-offset field in remembered state. Every path that changes the date
 * goes through syncFromDate: calendar taps, parsed manual text, the offset buttons and a new
 * initialDate. syncFromDate clamps the date to the optional bounds and rewrites every field to
 * match. CompactMonthCalendarGrid holds no state of its own; it draws the month it is given and
 * reports month changes and taps through callbacks. The private helpers clampDate and
 * isDateSelectable apply the same inclusive bounds to clamping and to enabling cells.
 */
package com.lanlavo.fastpos.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.confirmLabel
import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.dateFieldLabel
import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.dateFieldPlaceholder
import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.daysFieldLabel
import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.dismissLabel
import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.nextMonthIcon
import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.offsetButtonLabel
import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.previousMonthIcon
import com.lanlavo.fastpos.ui.components.ComposableSingletonsCompactMonthDatePickerDialog.resetButtonLabel
import com.lanlavo.fastpos.util.ddMmYyyyFormatter
import com.lanlavo.fastpos.util.formatDdMmYyyyInput
import com.lanlavo.fastpos.util.parseDdMmYyyyToLocalDate

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Shows the picker and calls onConfirm with the selected date when the user confirms. The offset
 * row appears only when showRelativeDaysShortcuts is true, and its offsets count whole days from
 * referenceDate.
 */
@Composable
fun CompactMonthDatePickerDialog(
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    title: String? = null,
    minDate: LocalDate? = null,
    maxDate: LocalDate? = null,
    showRelativeDaysShortcuts: Boolean = false,
    referenceDate: LocalDate = LocalDate.now()
) {
    // Starts as initialDate without clamping; the LaunchedEffect below clamps it after the first
    // composition.
    val selectedDate = remember { mutableStateOf(initialDate) }
    val visibleMonth = remember { mutableStateOf(YearMonth.from(initialDate)) }
    // Starts at "0" whatever initialDate is; syncFromDate replaces it with the real offset when
    // the shortcuts are shown.
    val daysField = remember { mutableStateOf(TextFieldValue("0")) }
    // The caret starts at offset 10, while syncFromDate later places it at the actual text length.
    val manualDateField = remember {
        mutableStateOf(
            TextFieldValue(
                text = initialDate.format(ddMmYyyyFormatter),
                selection = TextRange(10)
            )
        )
    }
    // Read once per dialog instance, so the today highlight stays fixed while the dialog is open.
    val today = remember { LocalDate.now() }

    // The single place where a new date is applied. It clamps first, so the selection, the visible
    // month, the manual text and the offset field all show the clamped date and never the raw
    // input.
    fun syncFromDate(rawDate: LocalDate) {
        val fixedDate = clampDate(rawDate, minDate, maxDate)
        selectedDate.value = fixedDate
        visibleMonth.value = YearMonth.from(fixedDate)
        val manualText = fixedDate.format(ddMmYyyyFormatter)
        manualDateField.value = TextFieldValue(
            text = manualText,
            selection = TextRange(manualText.length)
        )
        if (showRelativeDaysShortcuts) {
            // With referenceDate 10 March and fixedDate 15 March, the offset is 5. A date before
            // referenceDate gives a negative count, which is shown as 0.
            val offsetDays = ChronoUnit.DAYS.between(referenceDate, fixedDate).toInt().coerceAtLeast(0)
            daysField.value = TextFieldValue(
                text = offsetDays.toString(),
                selection = TextRange(offsetDays.toString().length)
            )
        }
    }

    // Keyed on initialDate, so it runs after the first composition and again whenever the caller
    // passes a different initialDate. Each run overwrites any selection the user has made.
    LaunchedEffect(initialDate) {
        syncFromDate(initialDate)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = if (title != null) {
            { Text(title) }
        } else {
            null
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (showRelativeDaysShortcuts) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Focus is tracked so that the effect below can move the caret to the end
                        // each time the field gains focus, which makes it easy to append digits.
                        val daysFieldFocused = remember { mutableStateOf(false) }
                        LaunchedEffect(daysFieldFocused.value) {
                            if (daysFieldFocused.value) {
                                daysField.value = daysField.value.copy(
                                    selection = TextRange(daysField.value.text.length)
                                )
                            }
                        }
                        OutlinedTextField(
                            value = daysField.value,
                            onValueChange = { newValue ->
                                val digitsOnly = newValue.text.filter(Char::isDigit)
                                daysField.value = if (digitsOnly != newValue.text) {
                                    TextFieldValue(
                                        text = digitsOnly,
                                        selection = TextRange(digitsOnly.length)
                                    )
                                } else {
                                    newValue
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .onFocusChanged { focusState ->
                                    daysFieldFocused.value = focusState.isFocused
                                },
                            label = { daysFieldLabel() },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            )
                        )
                        FilledTonalButton(
                            onClick = {
                                val offsetDays = daysField.value.text.toIntOrNull()?.coerceAtLeast(0) ?: 0
                                syncFromDate(referenceDate.plusDays(offsetDays.toLong()))
                            }
                        ) {
                            offsetButtonLabel()
                        }
                        FilledTonalButton(
                            onClick = {
                                daysField.value = TextFieldValue(
                                    text = "0",
                                    selection = TextRange(1)
                                )
                                syncFromDate(referenceDate)
                            }
                        ) {
                            resetButtonLabel()
                        }
                    }
                }

                OutlinedTextField(
                    value = manualDateField.value,
                    onValueChange = { newValue ->
                        manualDateField.value = formatDdMmYyyyInput(manualDateField.value, newValue)
                        val parsed = parseDdMmYyyyToLocalDate(manualDateField.value.text)
                        if (parsed != null) {
                            // syncFromDate rewrites this same field, so a typed date outside the
                            // bounds is replaced at once by the clamped date.
                            syncFromDate(parsed)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { dateFieldLabel() },
                    placeholder = { dateFieldPlaceholder() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            val parsed = parseDdMmYyyyToLocalDate(manualDateField.value.text)
                            if (parsed != null) {
                                syncFromDate(parsed)
                            }
                        }
                    )
                )

                // Shows the committed selection, which can differ from the manual field while that
                // field holds partial text.
                Text(
                    text = "Избрана дата: ${selectedDate.value.format(ddMmYyyyFormatter)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                CompactMonthCalendarGrid(
                    visibleMonth = visibleMonth.value,
                    selectedDate = selectedDate.value,
                    today = today,
                    minDate = minDate,
                    maxDate = maxDate,
                    onMonthChange = { visibleMonth.value = it },
                    onDateSelected = { date -> syncFromDate(date) }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(selectedDate.value) }) {
                confirmLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                dismissLabel()
            }
        }
    )
}

/**
 * Draws a fixed six-week, Monday-first grid for visibleMonth. Cells outside minDate..maxDate are
 * shown dimmed and cannot be clicked.
 */
@Composable
fun CompactMonthCalendarGrid(
    visibleMonth: YearMonth,
    selectedDate: LocalDate,
    today: LocalDate,
    minDate: LocalDate?,
    maxDate: LocalDate?,
    onMonthChange: (YearMonth) -> Unit,
    onDateSelected: (LocalDate) -> Unit,
    modifier: Modifier = Modifier
) {
    // Recomputed only when visibleMonth changes. The month name uses the bg-BG locale with its
    // first character uppercased, followed by the year.
    val monthLabel = remember(visibleMonth) {
        val monthName = visibleMonth.month
            .getDisplayName(TextStyle.FULL, Locale.forLanguageTag("bg-BG"))
            .replaceFirstChar { char -> char.uppercase(Locale.ROOT) }
        "$monthName ${visibleMonth.year}"
    }
    // Monday-first grid of 6 weeks; cells outside the month are null
    val leadingEmpty = visibleMonth.atDay(1).dayOfWeek.value - 1
    val daysInMonth = visibleMonth.lengthOfMonth()
    // For a month starting on Wednesday, leadingEmpty is 2, so index 2 maps to day 1. Forty-two
    // cells always suffice, since at most 6 leading blanks plus 31 days is 37.
    val gridDates = (0 until 42).map { index ->
        val dayOfMonth = index - leadingEmpty + 1
        if (dayOfMonth in 1..daysInMonth) visibleMonth.atDay(dayOfMonth) else null
    }
    // Monday-first initials, matching the leadingEmpty offset taken from DayOfWeek values 1 to 7.
    val weekdayLabels = listOf("П", "В", "С", "Ч", "П", "С", "Н")

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Navigation is not limited by minDate or maxDate, so months with no selectable days
            // can be shown.
            IconButton(onClick = { onMonthChange(visibleMonth.minusMonths(1)) }) {
                previousMonthIcon()
            }
            Text(
                text = monthLabel,
                fontWeight = FontWeight.SemiBold
            )
            IconButton(onClick = { onMonthChange(visibleMonth.plusMonths(1)) }) {
                nextMonthIcon()
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            weekdayLabels.forEach { day ->
                Text(
                    text = day,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        repeat(6) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                repeat(7) { column ->
                    val date = gridDates[row * 7 + column]
                    // Blank cells are null, so they never match selectedDate or today.
                    val isSelected = date == selectedDate
                    val isToday = date == today
                    // Blank cells are never selectable.
                    val selectable = date?.let { isDateSelectable(it, minDate, maxDate) } ?: false
                    // When the selected day is also today, the selected style wins.
                    val container = when {
                        isSelected -> MaterialTheme.colorScheme.primaryContainer
                        isToday -> MaterialTheme.colorScheme.tertiaryContainer
                        else -> MaterialTheme.colorScheme.surface
                    }

                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f),
                        shape = MaterialTheme.shapes.small,
                        color = container,
                        tonalElevation = if (isSelected) 1.dp else 0.dp,
                        border = if (isToday && !isSelected) {
                            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                        } else {
                            null
                        }
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable(enabled = selectable) {
                                    date?.let(onDateSelected)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = date?.dayOfMonth?.toString().orEmpty(),
                                color = when {
                                    isSelected -> MaterialTheme.colorScheme.onPrimaryContainer
                                    isToday -> MaterialTheme.colorScheme.onTertiaryContainer
                                    // Colour priority is selected, then today, then selectable;
                                    // anything else uses the dimmed colour at 38% alpha.
                                    selectable -> MaterialTheme.colorScheme.onSurface
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                                },
                                fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * minDate is applied before maxDate, so if minDate is after maxDate, every date ends up as
 * maxDate. For example, with min 10 and max 5, day 7 becomes 10 and then 5.
 */
private fun clampDate(date: LocalDate, minDate: LocalDate?, maxDate: LocalDate?): LocalDate {
    var value = date
    if (minDate != null && value.isBefore(minDate)) value = minDate
    if (maxDate != null && value.isAfter(maxDate)) value = maxDate
    return value
}

/**
 * Both bounds are inclusive, and a null bound leaves that side open.
 */
private fun isDateSelectable(date: LocalDate, minDate: LocalDate?, maxDate: LocalDate?): Boolean {
    if (minDate != null && date.isBefore(minDate)) return false
    return !(maxDate != null && date.isAfter(maxDate))
}
