/*
 * A two-step Compose dialog lets the user pick one of a customer's sales: first a period (this
 * month, last month or two months back), then a sale from the list loaded for that period. The
 * dialog keeps its own phase, chosen month offset and selection. Loading belongs to the caller:
 * the dialog asks for a month through onLoadMonth, and the results come back as the sales, error
 * and loading parameters. It can also open straight on the list, where an effect starts the first
 * load, or in single-sale mode, which loads nothing and hides the back button. Private helpers
 * build Bulgarian month labels and format raw sale date and time strings.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Both a null and an empty sales list show the "no sales" message. The list area checks its inputs
 * in a fixed order: loading first, then error, then sales, then the empty message. onConfirm
 * receives only a sale the user has selected.
 */
@Composable
fun StornoCreditSalePickDialog(
    sales: List<StornoCreditSalePickUi>?,
    error: String?,
    loading: Boolean,
    onLoadMonth: (monthsAgo: Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (StornoCreditSalePickUi) -> Unit,
    /** Веднага към списъка с продажби за месеца (без избор на период). */
    startAtSaleList: Boolean = false,
    initialMonthsAgo: Int = 0,
    initialSelected: StornoCreditSalePickUi? = null,
    /** Only the initially selected sale is shown — no month loading, no back navigation. */
    singleSaleMode: Boolean = false,
) {
    // The phase is re-keyed on startAtSaleList, so changing that flag resets navigation.
    // Recompositions with the same value keep the step the user is on.
    var phase by remember(startAtSaleList) {
        mutableStateOf(if (startAtSaleList) StornoSalePickPhase.SALE_LIST else StornoSalePickPhase.CHOOSE_MONTH)
    }
    // initialMonthsAgo is used only when opening directly on the list. Otherwise the offset starts
    // at 0 and is set by the month button the user taps.
    var monthsAgo by remember(startAtSaleList, initialMonthsAgo) {
        mutableIntStateOf(if (startAtSaleList) initialMonthsAgo else 0)
    }
    // The selection is kept as a State object and not only as a delegated var, so the same holder
    // can be handed to each row in StornoCreditSalePickItemContent. A new initialSelected or
    // startAtSaleList value replaces the current selection.
    val selectedState = remember(startAtSaleList, initialSelected) { mutableStateOf(initialSelected) }
    var selected by selectedState

    // The first month is loaded here only in direct-list mode and never in single-sale mode. In
    // the month-choice flow the load starts from the buttons instead. The effect runs again only
    // when one of its three keys changes.
    LaunchedEffect(startAtSaleList, initialMonthsAgo, singleSaleMode) {
        if (startAtSaleList && !singleSaleMode) {
            onLoadMonth(initialMonthsAgo)
        }
    }

    // remember has no keys, so the three month labels are computed once, at first composition.
    // They do not change while the dialog stays open.
    val monthChoices = remember {
        listOf(
            StornoSaleMonthChoice(0, "Текущ месец", stornoSaleMonthLabel(0)),
            StornoSaleMonthChoice(1, "Предходен месец", stornoSaleMonthLabel(1)),
            StornoSaleMonthChoice(2, "Преди 2 месеца", stornoSaleMonthLabel(2)),
        )
    }

    // usePlatformDefaultWidth = false drops the platform's dialog width limit, so the Surface
    // below can take 96% of the screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .heightIn(min = 420.dp, max = 680.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 4.dp,
        ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back clears the selection. Without that, a sale picked from one month
                // would stay confirmable after the user switches to another month.
                if (phase == StornoSalePickPhase.SALE_LIST && !singleSaleMode) {
                    IconButton(
                        onClick = {
                            phase = StornoSalePickPhase.CHOOSE_MONTH
                            selected = null
                        },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // In single-sale mode the title shows initialSelected's document number, or a
                    // dash if there is none. Otherwise it shows the label of the loaded month.
                    val title = when (phase) {
                        StornoSalePickPhase.CHOOSE_MONTH -> "Зареждане от продажба"
                        StornoSalePickPhase.SALE_LIST ->
                            if (singleSaleMode) "Продажба № ${initialSelected?.documentNumber ?: "—"}"
                            else "Продажби — ${stornoSaleMonthLabel(monthsAgo)}"
                    }
                    Text(
                        text = title,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (phase == StornoSalePickPhase.SALE_LIST) {
                        Text(
                            text = "Изберете продажба — без фискален бон и фактура → рекламация; само фактура → КИ; с фискален бон → сторно",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            when (phase) {
                StornoSalePickPhase.CHOOSE_MONTH -> {
                    Text(
                        text = "Изберете период за зареждане на продажбите на клиента:",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Each button sets the offset, clears the old selection, switches to the list,
                    // then asks the caller to load. The list then shows whatever loading, error
                    // and sales values the caller sends back; earlier values show until the caller
                    // replaces them.
                    monthChoices.forEach { choice ->
                        FilledTonalButton(
                            onClick = {
                                monthsAgo = choice.monthsAgo
                                selected = null
                                phase = StornoSalePickPhase.SALE_LIST
                                onLoadMonth(choice.monthsAgo)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    choice.title,
                                    modifier = Modifier.fillMaxWidth(),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    choice.subtitle,
                                    modifier = Modifier.fillMaxWidth(),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // The weighted spacer takes up the remaining height, which pushes the cancel
                    // button to the bottom of the dialog.
                    Spacer(Modifier.weight(1f))
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Отказ")
                    }
                }

                StornoSalePickPhase.SALE_LIST -> {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The first matching branch wins. For example, loading = true with a
                        // non-blank error still shows the spinner, and a blank error with sales
                        // present shows the list.
                        when {
                            loading -> {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        CircularProgressIndicator()
                                        Spacer(Modifier.height(12.dp))
                                        Text("Зареждане на продажби…")
                                    }
                                }
                            }
                            // isNullOrBlank carries a contract, so error is smart-cast to non-null
                            // inside this branch.
                            !error.isNullOrBlank() -> {
                                Text(
                                    error,
                                    modifier = Modifier.align(Alignment.Center),
                                    color = MaterialTheme.colorScheme.error,
                                    textAlign = TextAlign.Center,
                                )
                            }
                            !sales.isNullOrEmpty() -> {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Keys are built from operationType and documentNumber, so
                                    // they must be unique in the list. LazyColumn throws if two
                                    // sales share both values.
                                    items(
                                        sales.size,
                                        key = { "${sales[it].operationType}_${sales[it].documentNumber}" },
                                    ) { index ->
                                        StornoCreditSalePickItemContent(sales, selectedState, index)
                                    }
                                }
                            }
                            else -> {
                                Text(
                                    "Няма продажби за избраните клиент, обект и период.",
                                    modifier = Modifier.align(Alignment.Center),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                        ) { Text("Отказ") }
                        // Confirm stays disabled while a load is running, so a selection cannot be
                        // sent while the list is being replaced.
                        FilledTonalButton(
                            onClick = { selected?.let(onConfirm) },
                            modifier = Modifier.weight(1f),
                            enabled = selected != null && !loading,
                        ) { Text("Към документа") }
                    }
                }
            }
        }
        }
    }
}

/**
 * The date moves back monthsAgo months, then snaps to the first of that month. The pattern LLLL
 * yields the stand-alone Bulgarian month name followed by the year. Bulgarian month names are
 * lowercase, so the first letter is title-cased with the same locale: a lowercase name becomes
 * capitalised, and the year stays as it is.
 */
private fun stornoSaleMonthLabel(monthsAgo: Int): String {
    val day = LocalDate.now().minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
    val label = day.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale("bg", "BG")))
    return if (label.isEmpty()) label else {
        label.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale("bg", "BG")) else it.toString() }
    }
}

/**
 * The first ten characters of the trimmed input are kept as they are, with no parsing or
 * reordering. A null input, or one shorter than ten characters, gives "—". For example, a
 * 19-character timestamp keeps its first 10 characters, while a 9-character string returns the
 * dash.
 */
internal fun formatSaleDate(raw: String?): String {
    val s = raw?.trim().orEmpty()
    if (s.length >= 10) return s.take(10)
    return "—"
}

/**
 * A space between date and time becomes ISO's 'T', and everything from the first dot on is cut
 * away, dropping fractional seconds. The result is parsed as a local date-time and shown as
 * day.month.year hour:minute. Input that fails to parse comes back trimmed but otherwise
 * unchanged. That includes text already in dotted day.month form, because cutting at the first dot
 * makes it unparseable.
 */
internal fun formatSaleTime(raw: String?): String {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return "—"
    return try {
        val parsed = java.time.LocalDateTime.parse(
            s.replace(' ', 'T').substringBefore('.'),
        )
        parsed.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale("bg")))
    } catch (_: Exception) {
        s
    }
}
