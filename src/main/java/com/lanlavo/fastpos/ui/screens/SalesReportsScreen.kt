/*
 * Shows the sales documents for the object and user stored in the app settings, with filter chips
 * choosing the time range. SalesReportsScreen reads those settings from SharedPreferences and asks
 * OrdersViewModel to reload orders whenever the chosen filter changes. It then renders ordersState
 * as a spinner, an error, an empty message, or one card per document group, newest first.
 * SaleSummaryCard builds each card from a group's rows, and operationTypeLabel turns the first
 * row's type code into its heading. The settings button appears only while the stored blocked
 * controls allow it, and that check is rerun when the user security revision changes.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.lineNetTotal
import com.lanlavo.fastpos.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.OperationPermissions
import com.lanlavo.fastpos.util.rememberDebouncedNavBack

/**
 * Entry composable for the sales report. The view model is shared through viewModel(), so its
 * ordersState and userSecurityRevision drive everything drawn here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalesReportsScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel()
) {
    val appContext = LocalContext.current
    // Remembered so the same SharedPreferences handle is reused across recompositions; the values
    // below are still reread on each recomposition.
    val preferences = remember { appContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // -1 is the fallback when no object is stored. Any value of 0 or less is treated as "all
    // objects" by the label further down.
    val objectId = preferences.getInt("object_id", -1)
    val objectName = preferences.getString("object_name", "").orEmpty()
    val userName = preferences.getString("user_name", "").orEmpty()
    val profileRev by viewModel.userSecurityRevision.collectAsState()
    // Keyed on profileRev because the blocked controls live in preferences, which Compose cannot
    // observe. A new revision forces the permission check to run again.
    val settingsFab = remember(profileRev) {
        OperationPermissions.isSettingsAllowed(OperationPermissions.loadBlockedControls(preferences))
    }
    val back = rememberDebouncedNavBack(navController)
    // Sends the system back gesture through the same debounced pop as the toolbar button, so both
    // behave alike.
    BackHandler { back.pop() }
    val filter = remember { mutableStateOf(OrdersUserRealTimeFilter.TODAY) }
    // Runs once with TODAY on first composition and again for every new filter value. A running
    // load is cancelled when the key changes.
    LaunchedEffect(filter.value) { viewModel.loadOrders(appContext, filter.value) }
    val ordersState = viewModel.ordersState.collectAsState().value
    val grouped = ordersState.groupedOrders
    // Newest document first: by latest user time, falling back to the first row's date
    val sortedGroups = remember(grouped) {
        // The keys are strings and are compared as text, so ISO-style timestamps sort
        // chronologically. A row whose userRealTime is null counts as "" and ranks below any real
        // timestamp.
        grouped.entries.sortedByDescending { entry ->
            entry.value.maxOfOrNull { dto -> dto.userRealTime ?: "" } ?: entry.value.firstOrNull()?.date ?: ""
        }
    }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                expandedHeight = 44.dp,
                title = { SalesReportsTitle() },
                navigationIcon = {
                    FilledTonalIconButton(
                        onClick = { back.pop() },
                        shape = CircleShape
                    ) { BackIcon() }
                },
                actions = {
                    if (settingsFab) {
                        FilledTonalIconButton(
                            onClick = { navController.navigate("settings") },
                            shape = CircleShape
                        ) { SettingsIcon() }
                    }
                },
                windowInsets = TopAppBarDefaults.windowInsets,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f),
                    scrolledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f)
                )
            )
        }
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            // For example, objectId 5 with a blank name gives "обект #5", while 0 or -1 gives the
            // all-objects label whatever the stored name is.
            val objectLabel = if (objectId > 0) objectName.ifBlank { "обект #$objectId" } else "всички обекти"
            Text(
                text = "Обект: $objectLabel",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
            Text(
                text = "Потребител: ${userName.ifBlank { "потребител от настройки" }}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Draws one chip per filter entry, in enum order. Tapping a chip only updates
                // filter, and the LaunchedEffect above does the reload.
                OrdersUserRealTimeFilter.entries.forEach { f ->
                    FilterChip(
                        selected = f == filter.value,
                        onClick = { filter.value = f },
                        label = { Text(f.label) }
                    )
                }
            }
            HorizontalDivider()
            // The order of the branches matters. Loading wins even when old groups exist, and an
            // error replaces the list only when there is nothing to show, so groups already loaded
            // stay visible next to a failed refresh.
            when {
                ordersState.isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                ordersState.error != null && sortedGroups.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The branch condition has just checked that error is non-null, which is what
                    // the !! relies on.
                    Text(ordersState.error!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(24.dp), textAlign = TextAlign.Center)
                }
                sortedGroups.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(imageVector = Icons.Default.ShoppingCart, contentDescription = null, modifier = Modifier.height(64.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("Няма продажби за избрания период.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying items by document number keeps each card's identity when the sort
                    // order changes after a reload.
                    items(sortedGroups, key = { it.key }) { entry ->
                        val (docNumber, rows) = entry
                        SaleSummaryCard(documentNumber = docNumber, rows = rows, onClick = { })
                    }
                }
            }
        }
    }
}

/**
 * Summarises one document. The total covers all of its rows, while the heading, date and partner
 * come from the first row only.
 */
@Composable
private fun SaleSummaryCard(documentNumber: Int, rows: List<OperationDTO>, onClick: () -> Unit) {
    // An empty list makes main null, so the card falls back to the generic type label, no date and
    // a dash for the partner.
    val main = rows.firstOrNull()
    // Adds up lineNetTotal over every row. For example, lines of 3.20 and 1.80 give a total of
    // 5.00.
    val total = rows.sumOf { it.lineNetTotal() }
    // Replaces the 'T' separator with a space and keeps at most 19 characters, the length of a
    // date plus a time to the second. Any fractional seconds or zone suffix after that point is
    // dropped.
    val rawDate = main?.userRealTime?.replace('T', ' ')?.take(19).orEmpty()
    val type = operationTypeLabel(main?.operationType)
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The " - date" suffix is added only when a timestamp exists, so rows without one show
            // just the type.
            Text("$type${if (rawDate.isNotBlank()) " - $rawDate" else ""}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(modifier = Modifier.height(2.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("№ $documentNumber", style = MaterialTheme.typography.titleMedium, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                // String.format uses the default locale, so 12.5 shows as "12.50" or "12,50"
                // depending on the device settings.
                Text("%.2f".format(total), style = MaterialTheme.typography.titleMedium, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Long partner names are cut to a single line with an ellipsis, and a null name shows
            // as a dash.
            Text(main?.partnerName ?: "—", style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Only the four listed codes get their own label. Null and every other code fall through to the
 * generic one.
 */
private fun operationTypeLabel(type: Int?): String = when (type) {
    2 -> "Продажба"
    34 -> "Сторно"
    26 -> "Дебитно известие"
    27 -> "Кредитно известие"
    else -> "Операция"
}
