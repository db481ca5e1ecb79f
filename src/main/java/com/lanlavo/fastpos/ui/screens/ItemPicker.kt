/*
 * Shows the full-screen item picker in three columns. The left column is the group tree, kept as a
 * stack of opened groups. The middle column lists the search results, or the current group's items
 * including its subgroups' items. The right column holds the chosen item's form or an item's
 * description with images. Choosing an item goes through selectItem(), which fills the shared form
 * state with prices, quantity and lot fields. The add button hands that state, the stock and the
 * selected rows to QuickAddAction, which reports the line and resets the picker. The search query
 * can be driven from outside through forcedSearchQuery and its change callback. Lifecycle, focus
 * and interaction effects return focus to the search field when no item is open.
 */
package com.lanlavo.fastpos.ui.screens

import android.graphics.BitmapFactory
import android.widget.EditText
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.util.AppUserPreferences
import com.lanlavo.fastpos.util.CatalogTextSearch
import com.lanlavo.fastpos.util.DevicePreferences
import com.lanlavo.fastpos.util.StoreQuantityRules
import com.lanlavo.fastpos.util.acceptQtyInput
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** A group of the picker's tree, with whether it has subgroups to open. */
internal data class CatalogGroupOption(val group: GoodsGroupDTO, val hasSubgroups: Boolean)

private val L = `ComposableSingletons$ItemPickerScreenKt`

/**
 * The document's item picker: search (or scan) and the group tree on the left, the items of the
 * search or group in the middle (a swipe right marks a favourite, a swipe left opens the
 * description with images), the chosen item's form on the right (quantity, price, discount,
 * lots); "Добави" reports the line through [onItemSelected] and keeps the picker open.
 */
@Composable
fun ItemPickerScreen(
    items: List<ItemDTO>,
    itemGroups: List<GoodsGroupDTO>,
    storeItems: Map<Int, Double>,
    storeLots: Map<Int, List<StoreDTO>>,
    selectedRows: List<OrderRow>,
    partnerItemMarkers: Map<Int, Int>,
    isCatalogLoading: Boolean,
    objectPriceGroup: Int,
    maxLineDiscountPercent: Double,
    allowPriceEdit: Boolean,
    showAvailableQuantities: Boolean,
    lotPolicyMode: Int,
    onItemSelected: ItemPickerSelection,
    onDismiss: () -> Unit,
    onAddFavorite: (ItemDTO, (Boolean, String) -> Unit) -> Unit,
    selectionOnlyMode: Boolean = false,
    autoCloseOnSubmit: Boolean = false,
    isPurchaseFlow: Boolean = false,
    isRevisionFlow: Boolean = false,
    isStornoCreditFlow: Boolean = false,
    isTransferRequestFlow: Boolean = false,
    relaxSaleStockListFilter: Boolean = false,
    initialEditRow: OrderRow? = null,
    initialItemId: Int? = null,
    forcedSearchQuery: String = "",
    onForcedSearchQueryChange: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val searchFocusRequester = remember { FocusRequester() }
    val searchInteractions = remember { MutableInteractionSource() }
    // Both values are read once when the picker first composes.
    val hasAnyScanner = remember { DevicePreferences.anyScannerEnabled(context) }
    // Whether the lot policy mode is one of the lot-tracked work modes. It is passed both to item
    // selection and to the add action.
    val lotsSupportedByConfig = StoreQuantityRules.isLotTrackedWorkMode(lotPolicyMode)

    // Seeded from the outside query. The effect on forcedSearchQuery keeps them in step
    // afterwards.
    val searchQuery = remember { mutableStateOf(forcedSearchQuery) }
    val groupStack = remember { mutableStateOf<List<GoodsGroupDTO>>(emptyList()) }
    val selectedItem = remember { mutableStateOf<ItemDTO?>(null) }
    val price = remember { mutableStateOf("") }
    // The whole default "1" starts selected, so the first digit typed replaces it instead of being
    // appended.
    val quantity = remember { mutableStateOf(TextFieldValue("1", TextRange(0, 1))) }
    val qtyHasFocus = remember { mutableStateOf(false) }
    val lineDiscount = remember { mutableStateOf(TextFieldValue("0")) }
    val purchaseLot = remember { mutableStateOf("") }
    val purchaseExpiry = remember { mutableStateOf(TextFieldValue("")) }
    val purchaseProduction = remember { mutableStateOf(TextFieldValue("")) }
    val purchaseSerial = remember { mutableStateOf("") }
    val purchaseLocation = remember { mutableStateOf("") }
    val salePriceText = remember { mutableStateOf("") }
    val salesMarkupText = remember { mutableStateOf("") }
    val tradeDiscountText = remember { mutableStateOf("") }
    val deliveryTotalText = remember { mutableStateOf("") }
    val deliveryListPrice = remember { mutableStateOf(0.0) }
    val lotSelectionError = remember { mutableStateOf<String?>(null) }
    // The lock state is persisted in the user's preferences and read once per picker.
    val searchFilterLocked = remember {
        mutableStateOf(AppUserPreferences.prefs(context).getBoolean("item_picker_search_filter_locked", false))
    }
    val preserveSearchAfterNextAdd = remember { mutableStateOf(false) }
    val addedMessage = remember { mutableStateOf<String?>(null) }
    val revisionWeightCountedTotal = remember { mutableStateOf(0.0) }
    val barcodeAmbiguousIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val searchHardwareEditText = remember { mutableStateOf<EditText?>(null) }
    val searchKeyboardSuppressKey = remember { mutableStateOf(0) }
    val pendingProgrammaticFocus = remember { mutableStateOf(false) }
    val pendingRevisionNewLot = remember { mutableStateOf<RevisionNewLotDraft?>(null) }
    val descriptionPanelItem = remember { mutableStateOf<ItemDTO?>(null) }
    val descriptionImageUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val descriptionImagesLoading = remember { mutableStateOf(false) }

    val itemsById = remember(items) { items.associateBy { it.id } }
    val groupsById = remember(itemGroups) { itemGroups.associateBy { it.id } }
    val currentGroup = groupStack.value.lastOrNull()
    // Lists the children of the current group, or the root groups whose parentCode is empty,
    // leaving out the group whose code is "-1". A group has subgroups when another group names its
    // code as parent. For example, "0101" with parent "01" marks "01" as openable. The check
    // excludes the group itself, so a group listed as its own parent does not count.
    val groupOptions = remember(itemGroups, currentGroup) {
        val parent = currentGroup?.code.orEmpty()
        itemGroups.filter { it.code != "-1" && it.parentCode == parent }
            .map { g -> CatalogGroupOption(g, itemGroups.any { it.parentCode == g.code && it.code != g.code }) }
    }
    val query = searchQuery.value.trim()
    // A non-empty query takes precedence over the open group. Each item matches on its text
    // fields, or on a barcode mask template equal to the query ignoring case. The results are
    // ranked by prefix match on name, name2 and code, and equal ranks keep catalogue order.
    val products = remember(items, query, currentGroup) {
        when {
            query.isNotEmpty() -> {
                val tokens = CatalogTextSearch.tokens(query)
                val contains = CatalogTextSearch.usesContainsMode(query)
                val needle = CatalogTextSearch.needle(query)
                items.filter { item ->
                    CatalogTextSearch.anyFieldMatches(
                        CatalogTextSearch.itemFilterFields(item.name, item.name2, item.code, item.catalog1, item.catalog2, item.catalog3, item.description, query),
                        needle,
                        contains,
                    ) || barcodeMaskTemplatesFromItem(item).any { it.equals(query, ignoreCase = true) }
                }.sortedBy { CatalogTextSearch.prefixRank(CatalogTextSearch.itemPrefixFields(it.name, it.name2, it.code), tokens) }
            }
            // Matches on group-code prefix, so opening "01" also lists the items of "0102" and
            // deeper groups. Items whose group id is unknown never show.
            currentGroup != null -> items.filter { item ->
                groupsById[item.groupId]?.code?.startsWith(currentGroup.code) == true
            }
            else -> emptyList()
        }
    }

    fun selectItem(item: ItemDTO) {
        // In purchases the form price prefers the last delivery price, then priceIn, then 0. Sales
        // use the object's price-group price.
        val itemPrice = if (isPurchaseFlow) item.lastDeliveryPriceIn ?: item.priceIn ?: 0.0 else catalogSalePriceForObject(objectPriceGroup, item)
        ItemSelectionAction(
            selectionOnlyMode, onItemSelected, item, autoCloseOnSubmit, onDismiss, isPurchaseFlow, isRevisionFlow,
            isStornoCreditFlow, initialEditRow, itemPrice, isPurchaseFlow, selectedItem, price, quantity, lineDiscount,
            purchaseLot, purchaseExpiry, purchaseProduction, purchaseSerial, purchaseLocation, lotsSupportedByConfig,
            storeLots, tradeDiscountText, deliveryTotalText, objectPriceGroup, salePriceText, salesMarkupText,
        ).invoke()
        descriptionPanelItem.value = null
        lotSelectionError.value = null
        // In sales flows, stock at or below 1e-9 counts as none, including an item with no stock
        // entry, and the quantity is locked with a reason. Purchases and revisions skip this
        // check.
        if (!isPurchaseFlow && !isRevisionFlow && (storeItems[item.id] ?: 0.0) <= 1e-9) {
            applyQuantityLockReason("Няма наличност в обекта.", lotSelectionError)
        }
    }

    // Opened on one item (a scan, a line to change): its form shows at once, with the line's values.
    LaunchedEffect(initialItemId, itemsById) {
        // itemsById is a key, so if the catalogue is still empty this effect runs again once the
        // items arrive.
        val item = initialItemId?.let { itemsById[it] } ?: return@LaunchedEffect
        selectItem(item)
        // The line's values overwrite the form only when the edited row is for this same item.
        // Otherwise the defaults from selectItem stay.
        val row = initialEditRow?.takeIf { it.item.id == item.id } ?: return@LaunchedEffect
        val q = formatPriceCompact(row.quantity)
        // The quantity is selected in full, so typing replaces the old value.
        quantity.value = TextFieldValue(q, TextRange(0, q.length))
        price.value = formatPriceCompact(row.priceOut)
        lineDiscount.value = TextFieldValue(formatPriceCompact(row.lineDiscountPercent))
    }
    LaunchedEffect(forcedSearchQuery) {
        // The comparison avoids rewriting an equal value, which would otherwise undo edits in
        // progress.
        if (forcedSearchQuery != searchQuery.value) searchQuery.value = forcedSearchQuery
    }
    LaunchedEffect(Unit) {
        // The short delay lets the field attach before the focus request, and runCatching absorbs
        // a failed request. When opened on one item, the search field does not take the focus.
        delay(150)
        if (initialItemId == null) runCatching { searchFocusRequester.requestFocus() }
    }
    LaunchedEffect(searchInteractions) { searchInteractions.interactions.collect(SearchFocusCollector(keyboardController, searchHardwareEditText, context)) }
    // Runs on every focus change of the quantity field.
    LaunchedEffect(qtyHasFocus.value) { selectAllQtyTextAfterFocus(qtyHasFocus, quantity) }
    LaunchedEffect(addedMessage.value) {
        // Hides the added-item banner 2.5 s after it appears. A new message restarts the wait
        // because the effect is keyed by the message.
        if (addedMessage.value != null) {
            delay(2500)
            addedMessage.value = null
        }
    }
    LaunchedEffect(descriptionPanelItem.value) {
        // Runs whenever the described item changes. Closing the panel sets it to null, which loads
        // nothing.
        descriptionPanelItem.value?.let { loadDescriptionImages(it, descriptionImageUrls, descriptionImagesLoading) }
    }
    // Back from another app (the camera scanner), the search field takes the focus again.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && selectedItem.value == null) runCatching { searchFocusRequester.requestFocus() }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer when the picker leaves composition or the lifecycle owner changes.
        onDispose { LifecycleObserverDisposer(lifecycleOwner, observer).dispose() }
    }

    // The column widths are fixed at 200 dp for groups and 280 dp for the form or description. The
    // product list takes the rest.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back icon and the close button both call onDismiss.
            IconButton(onClick = onDismiss, content = L.backIcon)
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { setSearchQuery(forcedSearchQuery, onForcedSearchQueryChange, searchQuery, it) },
                label = L.searchItemLabel,
                singleLine = true,
                interactionSource = searchInteractions,
                trailingIcon = {
                    if (searchQuery.value.isNotEmpty()) {
                        IconButton(
                            onClick = { setSearchQuery(forcedSearchQuery, onForcedSearchQueryChange, searchQuery, "") },
                            content = L.clearSearchIcon,
                        )
                    }
                },
                modifier = Modifier.weight(1f).focusRequester(searchFocusRequester),
            )
            TextButton(onClick = onDismiss, content = L.closeLabel)
        }
        addedMessage.value?.let { msg ->
            Text(
                msg,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .pointerInput(msg) { TapClearMessageHandler(addedMessage).invoke(this) }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // One connection is shared by both lists, so scrolling either one hides the soft
            // keyboard.
            val scrollHidesKeyboard = remember(keyboardController) { KeyboardHidingScrollConnection(keyboardController) }
            LazyColumn(Modifier.width(200.dp).fillMaxHeight().nestedScroll(scrollHidesKeyboard)) {
                item(content = L.groupsHeader)
                if (currentGroup != null) {
                    item {
                        Text(
                            "‹ ${currentGroup.name}",
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.fillMaxWidth().clickable { groupStack.value = groupStack.value.dropLast(1) }.padding(12.dp),
                        )
                    }
                }
                if (groupOptions.isEmpty()) item(content = L.noSubgroupsItem)
                // Rows are keyed by group id, with -1 for a missing option.
                items(
                    count = groupOptions.size,
                    key = CatalogGroupItems({ o -> o?.group?.id ?: -1 }, groupOptions),
                    contentType = CatalogGroupKeyDefault,
                ) { i ->
                    val option = groupOptions[i]
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = GroupDrillDownAction(option.group, groupStack, forcedSearchQuery, onForcedSearchQueryChange, searchQuery, selectedItem))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(option.group.name, modifier = Modifier.weight(1f))
                        if (option.hasSubgroups) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight().nestedScroll(scrollHidesKeyboard)) {
                when {
                    // Only one placeholder shows, in this priority: loading with nothing to show,
                    // the hint when there is neither a query nor a group, then no matches. The
                    // product rows follow it.
                    isCatalogLoading && products.isEmpty() -> item(content = L.loadingItem)
                    query.isEmpty() && currentGroup == null -> item(content = L.pickGroupHintItem)
                    products.isEmpty() -> item(content = L.noItemsFoundItem)
                }
                items(
                    count = products.size,
                    key = CatalogProductItems({ it?.id ?: -1 }, products),
                    contentType = CatalogProductKeyDefault,
                ) { i ->
                    val item = products[i]
                    PickerProductRow(
                        item = item,
                        price = if (isPurchaseFlow) item.priceIn ?: 0.0 else catalogSalePriceForObject(objectPriceGroup, item),
                        available = storeItems[item.id]?.takeIf { showAvailableQuantities },
                        favourite = partnerItemMarkers[item.id] == 71,
                        selected = selectedItem.value?.id == item.id,
                        onClick = { selectItem(item) },
                        onAddFavorite = AddFavoriteAction(onAddFavorite, item, addedMessage),
                        onOpenDescription = DescriptionPanelAction(item, descriptionPanelItem),
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
            val item = selectedItem.value
            val described = descriptionPanelItem.value
            // The form takes precedence. selectItem also clears the description, so the
            // description shows only when no item is chosen.
            if (item != null) {
                Column(
                    Modifier.width(280.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(item.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        listOfNotNull(
                            item.code?.let { "Код: $it" },
                            storeItems[item.id]?.takeIf { showAvailableQuantities }?.let { "Наличност: ${fmtQty(it)} ${item.measure.orEmpty()}" },
                        ).joinToString("  "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = quantity.value,
                        onValueChange = { v ->
                            acceptQtyInput(quantity.value.text, v.text, allowDecimal = item.measure?.trim() != "бр.")
                                ?.let { quantity.value = v.copy(text = it) }
                        },
                        label = L.quantityLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth().onFocusChanged { qtyHasFocus.value = it.isFocused },
                    )
                    OutlinedTextField(
                        value = price.value,
                        onValueChange = { price.value = it.replace(',', '.') },
                        label = { Text("Цена") },
                        enabled = allowPriceEdit,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = lineDiscount.value,
                        onValueChange = { lineDiscount.value = it.copy(text = it.text.replace(',', '.')) },
                        label = L.discountPercentLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    PickerLots(
                        lots = storeLots[item.id].orEmpty().filterNot { StoreQuantityRules.isNaLotName(it.lot) },
                        onTakeAll = { q -> quantity.value = TextFieldValue(formatPriceCompact(q)) },
                    )
                    lotSelectionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = QuickAddAction(
                                item, price.value.toDoubleOrNull() ?: 0.0, isTransferRequestFlow, isPurchaseFlow, lotPolicyMode,
                                relaxSaleStockListFilter, isRevisionFlow, isStornoCreditFlow, storeItems, selectedRows,
                                maxLineDiscountPercent, onItemSelected, initialEditRow, lotSelectionError, searchFilterLocked,
                                preserveSearchAfterNextAdd, addedMessage, selectedItem, revisionWeightCountedTotal, quantity, price,
                                lineDiscount, barcodeAmbiguousIds, forcedSearchQuery, onForcedSearchQueryChange, searchQuery,
                                searchHardwareEditText, scope, hasAnyScanner, context, searchFocusRequester, keyboardController,
                                searchKeyboardSuppressKey, pendingProgrammaticFocus, purchaseLot, purchaseExpiry, purchaseProduction,
                                purchaseSerial, purchaseLocation, pendingRevisionNewLot, salePriceText, salesMarkupText,
                                tradeDiscountText, deliveryTotalText, deliveryListPrice, false, lotsSupportedByConfig, storeLots,
                            ),
                            content = L.addLabel,
                        )
                        // Closes the form. The right column stays empty until another item is
                        // chosen or described.
                        OutlinedButton(onClick = { selectedItem.value = null }, content = L.cancelLabel2)
                    }
                }
            } else if (described != null) {
                DescriptionPanel(described, descriptionImageUrls.value, descriptionImagesLoading.value) { descriptionPanelItem.value = null }
            }
        }
    }
}

/** One item of the list: a swipe right reveals "favourite", a swipe left opens its description. */
@Composable
private fun PickerProductRow(
    item: ItemDTO,
    price: Double,
    available: Double?,
    favourite: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onAddFavorite: () -> Unit,
    onOpenDescription: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The horizontal drag offset in pixels. A positive value means swiped right, which uncovers
    // the favourite strip behind the row.
    val offsetX = remember { Animatable(0f) }
    val isRevealed = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // The dp thresholds are converted to pixels for the swipe handler: 48 dp to trigger and 112 dp
    // to stay revealed.
    val triggerPx = with(density) { 48.dp.toPx() }
    val revealPx = with(density) { 112.dp.toPx() }
    Box(Modifier.fillMaxWidth()) {
        // The strip is composed only while the row is moved right, so it costs nothing at rest.
        if (offsetX.value > 0f) {
            Row(Modifier.matchParentSize().background(MaterialTheme.colorScheme.tertiaryContainer), verticalAlignment = Alignment.CenterVertically) {
                // After adding, the row slides back and the reveal flag resets, so the next swipe
                // starts from closed.
                TextButton(onClick = {
                    onAddFavorite()
                    isRevealed.value = false
                    scope.launch { offsetX.animateTo(0f) }
                }) { Icon(Icons.Default.Star, contentDescription = null); Text(" Любима") }
            }
        }
        Row(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .fillMaxWidth()
                .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                .pointerInput(item.id, ItemRowSwipeHandler(scope, offsetX, true, triggerPx, revealPx, onOpenDescription, isRevealed))
                .clickable(onClick = onClick)
                .heightIn(min = 44.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The star appears only for favourite items.
            if (favourite) Icon(Icons.Default.Star, contentDescription = "Любима стока", tint = Color(0xFFF9A825))
            Column(Modifier.weight(1f)) {
                Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listOfNotNull(item.code, item.barcode).joinToString("  "), style = MaterialTheme.typography.bodySmall)
            }
            // Stock text is present only when the caller passed a value.
            available?.let { Text("${fmtQty(it)} ${item.measure.orEmpty()}", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(end = 12.dp)) }
            Text(formatPrice2(price), fontWeight = FontWeight.Medium)
        }
    }
}

/** The item's lots at the object, earliest expiry first; the arrow takes a lot's whole quantity. */
@Composable
private fun PickerLots(lots: List<StoreDTO>, onTakeAll: (Double) -> Unit) {
    // Nothing is drawn, not even an empty column, when there are no lots.
    if (lots.isEmpty()) return
    Column {
        saleLotsInOrder(lots).forEach { lot ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(lot.lot.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                    lot.endDate?.let {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            L.expiryDateLabel()
                            // Only the first ten characters of the end date are shown, the date
                            // part of an ISO timestamp.
                            Text(" ${it.take(10)}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // A lot with a null quantity shows 0 and hands 0 to onTakeAll.
                Text(fmtQty(lot.quantity ?: 0.0))
                IconButton(onClick = { onTakeAll(lot.quantity ?: 0.0) }, content = L.maxAvailableQuantityIcon)
            }
        }
    }
}

/** The item's description and its images from the Manager. */
@Composable
private fun DescriptionPanel(item: ItemDTO, imageUrls: List<String>, loading: Boolean, onClose: () -> Unit) {
    Column(Modifier.width(280.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            IconButton(
                onClick = onClose,
                modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer),
                content = L.closeIcon,
            )
        }
        // A null or blank description shows the placeholder text.
        Text(item.description?.takeIf { it.isNotBlank() } ?: "Няма описание.", style = MaterialTheme.typography.bodyMedium)
        if (loading) CircularProgressIndicator(Modifier.padding(8.dp))
        // Each URL loads on its own, so images appear as they arrive and a failed one is simply
        // skipped.
        imageUrls.forEach { url -> RemoteImage(url) }
    }
}

/**
 * Downloads one image with the app's shared HTTP client on the IO dispatcher and shows it full
 * width. Nothing is shown while loading, after an error, for an unsuccessful response or for bytes
 * that do not decode.
 */
@Composable
private fun RemoteImage(url: String) {
    // Keyed by url, so a new URL starts blank rather than showing the previous image.
    val bitmap = remember(url) { mutableStateOf<android.graphics.Bitmap?>(null) }
    LaunchedEffect(url) {
        bitmap.value = withContext(Dispatchers.IO) {
            runCatching {
                // The call runs synchronously on the IO thread, and use() closes the response. A
                // non-success response yields no bitmap even if it has a body.
                RetrofitClient.sharedHttpClient().newCall(Request.Builder().url(url).build()).execute().use { r ->
                    r.body?.bytes()?.takeIf { r.isSuccessful }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()
        }
    }
    bitmap.value?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) }
}
