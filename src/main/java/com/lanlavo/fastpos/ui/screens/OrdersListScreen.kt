/*
 * Draws the home screen: a top bar with the title, the object and user line and the switch-user,
 * settings and logout buttons, above a scrolling flow of fixed-size tiles, one per operation. The
 * blocked controls are read from the app_settings preferences and recomputed whenever the view
 * model's security revision changes. They decide both which tiles homeOperationTiles returns and
 * whether the settings button shows. A tile tap navigates to its route when the navigation graph
 * has it, and falls back to SnackbarShowAction otherwise. The switch-user dialog is drawn after
 * the scaffold and shares its state with the top-bar button.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.screens.ComposableSingletonsOrdersListScreenKt as Labels
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.ConnectionDisplayPreferences
import com.lanlavo.fastpos.util.FiscalDevicePreferences
import com.lanlavo.fastpos.util.OperationPermissions
import kotlinx.coroutines.launch

/**
 * The home screen: a tile per operation the user's rights allow, and in the top bar the object
 * and user, the user switch, the settings and the logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersListScreen(navController: NavController, model: OrdersViewModel, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Obtained once and reused by the permission and name reads below.
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared by the top-bar button, which opens the dialog, and by SwitchUserDialog at the end,
    // which draws it.
    val switchUserState = remember { SwitchUserDialogState() }
    // A login or user switch bumps the revision, so the rights and names are read again.
    val securityRevision by model.userSecurityRevision.collectAsState()
    // Keyed on the revision alone, so a preference change without a revision bump is not seen
    // until the next bump.
    val blocked = remember(securityRevision) { OperationPermissions.loadBlockedControls(prefs) }
    // Blank names are left out, so a single name shows without a separator, and two names show as
    // "object · user".
    val userLine = remember(securityRevision) {
        listOf(
            ConnectionDisplayPreferences.resolveObjectName(context, prefs),
            ConnectionDisplayPreferences.resolveUserName(context, prefs),
        ).filter { it.isNotBlank() }.joinToString(" · ")
    }
    // Rebuilt only when the blocked set changes, and the fiscal-device preference is read only at
    // that time too.
    val tiles = remember(blocked) { homeOperationTiles(context, blocked) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Labels.fastPosTitle()
                        Text(userLine, style = MaterialTheme.typography.bodySmall)
                    }
                },
                actions = {
                    IconButton(
                        onClick = { openSwitchUserDialog(switchUserState, scope, prefs, context) },
                        content = Labels.switchUserIcon,
                    )
                    if (OperationPermissions.isSettingsAllowed(blocked)) {
                        // Unlike the tiles, the settings route is opened without checking that the
                        // graph has it.
                        IconButton(onClick = { navController.navigate("settings") }, content = Labels.settingsIcon)
                    }
                    IconButton(onClick = onLogout, content = Labels.logoutIcon)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        FlowRow(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            for (tile in tiles) {
                // Each tile is a clickable card of 150 by 104 dp, and FlowRow wraps as many as fit
                // per row, with 12 dp gaps.
                Card(
                    onClick = {
                        val route = tile.route
                        // A screen still to come has no destination in the graph yet.
                        if (route != null && navController.graph.findNode(route) != null) {
                            navController.navigate(route)
                        } else {
                            // A click handler cannot suspend, so the fallback runs in a coroutine
                            // of the screen's scope, and that coroutine's scope is passed to
                            // SnackbarShowAction.
                            scope.launch { SnackbarShowAction(snackbarHostState)(this) }
                        }
                    },
                    modifier = Modifier.size(width = 150.dp, height = 104.dp),
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The icon has no content description; the label under it names the tile.
                        Icon(tile.icon, contentDescription = null, modifier = Modifier.size(36.dp))
                        Text(tile.label, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }

    SwitchUserDialog(switchUserState, prefs, model, context, scope)
}

/** The operations in their order on the home screen, less those the blocked controls forbid. */
private fun homeOperationTiles(context: Context, blocked: Set<String>): List<HomeOperationTile> {
    // Sale rights gate both the POS and sale tiles, and transfer rights gate both transfers and
    // transfer requests. Reports and settlements always show.
    val sale = OperationPermissions.isSaleAllowed(blocked)
    val transfer = OperationPermissions.isTransferAllowed(blocked)
    return listOfNotNull(
        tileIf(sale, OrderDocumentKind.Pos.title, Icons.Default.PointOfSale, "new_operations/pos"),
        tileIf(sale, OrderDocumentKind.Sale.title, Icons.Default.ShoppingCart, "new_operations/sale"),
        tileIf(
            OperationPermissions.isStornoCreditAllowed(blocked),
            OrderDocumentKind.StornoCredit.title,
            Icons.AutoMirrored.Filled.Undo,
            "new_operations/storno_credit",
        ),
        tileIf(
            OperationPermissions.isDeliveryAllowed(blocked),
            OrderDocumentKind.Delivery.title,
            Icons.Default.LocalShipping,
            "new_operations/delivery",
        ),
        tileIf(transfer, OrderDocumentKind.Transfer.title, Icons.Default.SwapHoriz, "new_operations/transfer"),
        tileIf(
            transfer,
            OrderDocumentKind.TransferRequest.title,
            Icons.AutoMirrored.Filled.Assignment,
            "new_operations/transfer_request",
        ),
        tileIf(
            OperationPermissions.isWriteOffAllowed(blocked),
            OrderDocumentKind.WriteOff.title,
            Icons.Default.DeleteSweep,
            "new_operations/write_off",
        ),
        tileIf(
            OperationPermissions.isRevisionAllowed(blocked),
            OrderDocumentKind.Revision.title,
            Icons.Default.Inventory,
            "new_operations/revision",
        ),
        tileIf(
            OperationPermissions.isLabelsAllowed(blocked),
            OrderDocumentKind.Labels.title,
            Icons.AutoMirrored.Filled.Label,
            "new_operations/labels",
        ),
        HomeOperationTile("Справки", Icons.Default.Assessment, "sales_reports"),
        HomeOperationTile("Разплащания", Icons.Default.Payments, "settlements"),
        tileIf(OperationPermissions.isInvoicingAllowed(blocked), "Фактуриране", Icons.Default.Receipt, "invoicing"),
        tileIf(
            FiscalDevicePreferences.showOnHomeScreen(context),
            "Фискално устройство",
            Icons.Default.Print,
            "fiscal_device",
        ),
    )
}

/**
 * Null drops the tile, since listOfNotNull skips it.
 */
private fun tileIf(allowed: Boolean, label: String, icon: ImageVector, route: String) =
    if (allowed) HomeOperationTile(label, icon, route) else null
