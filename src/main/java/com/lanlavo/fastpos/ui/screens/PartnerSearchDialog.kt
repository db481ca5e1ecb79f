/*
 * Shows a Compose dialog for picking a client or supplier from an in-memory list. It also offers a
 * hierarchical group filter and a form for creating a new partner. The caller owns the search
 * text, the partner list and all server work: search edits go out through onSearchChange, group
 * choices through onPartnerGroupFilterChange, and lookups and creation through callbacks that
 * report back (ok, message, data). Inside, the list is narrowed by allowed ids, then by the
 * selected group's subtree, then by search tokens, and ranked with CatalogTextSearch. Group codes
 * encode a tree at three characters per level, which drives the picker, the breadcrumb and the
 * subtree filter.
 */
package com.lanlavo.fastpos.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanlavo.fastpos.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnerLookupInfoDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import com.lanlavo.fastpos.util.CatalogTextSearch
import kotlinx.coroutines.delay

/**
 * Stateless for the search text but stateful for the group selection, picker expansion and the
 * create form. A partner reaches onPartnerSelected either by tapping its card or by a successful
 * create, and the dialog itself never dismisses after selection; that is left to the caller.
 */
@Composable
fun PartnerSearchDialog(
    partners: List<PartnerDTO>,
    partnerGroups: List<PartnersGroupDTO>,
    canCreatePartner: Boolean,
    pickSupplier: Boolean = false,
    allowedPartnerIds: Set<Int>? = null,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    initialPartnerGroupId: Int?,
    onPartnerGroupFilterChange: (Int?) -> Unit,
    onPartnerSelected: (PartnerDTO) -> Unit,
    onLookupPartner: (query: String, onResult: (Boolean, String, PartnerLookupInfoDTO?) -> Unit) -> Unit,
    onCreatePartner: (partner: CreatePartnerRequestDTO, onResult: (Boolean, String, PartnerDTO?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The noun variants only change wording: singleNoun goes into the title and search label,
    // countNoun follows the result count, pluralNouns fills the empty-list message, and
    // singleNounCap prefixes the default company name of a new partner.
    val singleNoun = if (pickSupplier) "доставчик" else "клиент"
    val singleNounCap = if (pickSupplier) "Доставчик" else "Клиент"
    val countNoun = if (pickSupplier) "доставчици" else "клиента"
    val pluralNouns = if (pickSupplier) "доставчици" else "клиенти"
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // A local copy of the group filter, seeded from initialPartnerGroupId and resynced by the
    // effect below whenever that parameter or the group list changes.
    var selectedGroupId by remember { mutableStateOf(initialPartnerGroupId) }
    // Keyed on partnerGroups, so a new group list collapses the whole tree before the effect below
    // re-expands the path to the selected group.
    var expandedGroupCodes by remember(partnerGroups) { mutableStateOf(emptySet<String>()) }
    var showGroupPicker by remember { mutableStateOf(false) }
    var showCreateDialog by remember { mutableStateOf(false) }
    var createBulstat by remember { mutableStateOf("") }
    var createVat by remember { mutableStateOf("") }
    var createCompany by remember { mutableStateOf("") }
    var createAddress by remember { mutableStateOf("") }
    var createCity by remember { mutableStateOf("") }
    var createMol by remember { mutableStateOf("") }
    var createEmail by remember { mutableStateOf("") }
    var createPhone by remember { mutableStateOf("") }
    // True while a lookup or create callback is pending; it disables the lookup icons, the save
    // button and dismissal of the create dialog.
    var creating by remember { mutableStateOf(false) }
    var createError by remember { mutableStateOf<String?>(null) }
    val allGroupsLabel = "Всички групи"

    // Runs once when the dialog enters composition; after a 120 ms delay it focuses the search
    // field and asks for the soft keyboard, which may be absent (null controller).
    LaunchedEffect(Unit) {
        delay(120)
        focusRequester.requestFocus()
        keyboardController?.show()
    }
    LaunchedEffect(initialPartnerGroupId, partnerGroups) {
        selectedGroupId = initialPartnerGroupId
        val selectedCode = partnerGroups.firstOrNull { it.id == initialPartnerGroupId }?.code
        // Expands every ancestor of the selected group so it is visible in the picker. For code
        // "001002003", levels 3 and 6 give {"001", "001002"}; the group's own code is excluded
        // because the range stops before code.length. A null id, unknown id or blank code gives an
        // empty set.
        expandedGroupCodes = selectedCode
            ?.takeIf { it.isNotBlank() }
            ?.let { code ->
                (3 until code.length step 3).map { level -> code.substring(0, level) }.toSet()
            } ?: emptySet()
    }
    // Falls back to the all-groups label when no group is selected or the id is no longer in
    // partnerGroups.
    val selectedGroupName = remember(selectedGroupId, partnerGroups) {
        partnerGroups.firstOrNull { it.id == selectedGroupId }?.name ?: allGroupsLabel
    }
    // Builds the path shown under the group field by looking up every 3-character prefix of the
    // selected code, including the full code. For "001002003" it joins the names of "001",
    // "001002" and "001002003" with " > ". Prefixes with no matching group are skipped, and if
    // none match it falls back to selectedGroupName.
    val selectedGroupBreadcrumb = remember(selectedGroupId, partnerGroups) {
        val selectedCode = partnerGroups.firstOrNull { it.id == selectedGroupId }?.code.orEmpty()
        if (selectedCode.isBlank() || selectedCode == "-1") {
            allGroupsLabel
        } else {
            val nameByCode = partnerGroups.filter { it.code != "-1" }.associateBy { it.code }
            (3..selectedCode.length step 3)
                .mapNotNull { level -> nameByCode[selectedCode.substring(0, level)]?.name }
                .joinToString(" > ")
                .ifBlank { selectedGroupName }
        }
    }
    // Filtering runs in a fixed order: allowed ids, then group subtree, then text search. Results
    // are recomputed only when one of the five keys changes.
    val partnersForDisplay = remember(searchQuery, partners, selectedGroupId, partnerGroups, allowedPartnerIds) {
        var filteredPartners = partners
        // A null set means no restriction. An empty set hides every partner.
        if (allowedPartnerIds != null) {
            filteredPartners = filteredPartners.filter { it.id in allowedPartnerIds }
        }
        // If the selected id is missing from partnerGroups, selectedCode is null and no group
        // filter is applied at all.
        if (selectedGroupId != null) {
            val selectedCode = partnerGroups.firstOrNull { it.id == selectedGroupId }?.code
            if (selectedCode != null) {
                // startsWith on the code keeps the selected group and all its descendants.
                // Selecting "001" keeps partners in "001", "001002", "001002003" and so on.
                val allowedGroupIds = partnerGroups
                    .filter { it.code.startsWith(selectedCode) }
                    .map { it.id }
                    .toSet()
                filteredPartners = filteredPartners.filter { it.groupId in allowedGroupIds }
            }
        }
        // An empty query skips matching and sorts by company name only, in the else branch below.
        if (searchQuery.isNotEmpty()) {
            val tokens = CatalogTextSearch.tokens(searchQuery)
            val hasWhitespace = CatalogTextSearch.hasWhitespace(searchQuery)
            filteredPartners
                .filter { partner ->
                    if (tokens.isEmpty()) true
                    else {
                        val company = CatalogTextSearch.normalizeField(partner.company.orEmpty())
                        val company2 = CatalogTextSearch.normalizeField(partner.company2.orEmpty())
                        val code = CatalogTextSearch.normalizeField(partner.code.orEmpty())
                        val taxNo = CatalogTextSearch.normalizeField(partner.taxNo.orEmpty())
                        val bulstat = CatalogTextSearch.normalizeField(partner.bulstat.orEmpty())
                        // Without whitespace the query is a single token. An all-digit token is
                        // searched in company, code, tax number and bulstat, while anything else
                        // matches only the company name. The second company name is never searched
                        // in this branch. tokens.first() is reached only after the isEmpty check
                        // above.
                        if (!hasWhitespace) {
                            val only = tokens.first()
                            if (only.all { it.isDigit() }) {
                                listOf(company, code, taxNo, bulstat).any { it.contains(only) }
                            } else {
                                company.contains(only)
                            }
                        } else {
                            // With whitespace every token must be found somewhere among the five
                            // fields, though different tokens may match different fields.
                            tokens.all { t ->
                                listOf(company, company2, code, taxNo, bulstat).any { hay ->
                                    hay.contains(t)
                                }
                            }
                        }
                    }
                }
                .sortedWith(
                    compareBy(
                        { CatalogTextSearch.prefixRank(rankFields(it, tokens), tokens) },
                        { it.company.orEmpty() }
                    )
                )
        } else {
            // Sorting by company with null names treated as empty puts partners without a name
            // first.
            filteredPartners.sortedBy { it.company.orEmpty() }
        }
    }

    // Maps each parent code to its children sorted by name, leaving out the "-1" code. Codes of
    // three characters or fewer hang under the root key "", and longer ones under the code minus
    // its last three characters. For example, "001002" goes under "001".
    val childrenByParent = remember(partnerGroups) {
        partnerGroups
            .filter { it.code != "-1" }
            .groupBy { group ->
                when {
                    group.code.length <= 3 -> ""
                    else -> group.code.dropLast(3)
                }
            }
            .mapValues { (_, groups) -> groups.sortedBy { it.name } }
    }
    // Flattens the tree depth-first into (group, depth) pairs. It descends only into codes listed
    // in expandedGroupCodes, so collapsed branches contribute just their top row. The depth later
    // drives the indentation in the picker.
    val orderedGroups = remember(childrenByParent, expandedGroupCodes) {
        fun append(parent: String, level: Int, out: MutableList<Pair<PartnersGroupDTO, Int>>) {
            childrenByParent[parent].orEmpty().forEach { group ->
                out.add(group to level)
                if (expandedGroupCodes.contains(group.code)) {
                    append(group.code, level + 1, out)
                }
            }
        }
        val result = mutableListOf<Pair<PartnersGroupDTO, Int>>()
        append("", 0, result)
        result
    }

    // Clears every form field and also resets creating and createError. It is called on opening
    // the form, on cancel and after a successful save.
    fun resetCreatePartnerForm() {
        createVat = ""
        createBulstat = ""
        createCompany = ""
        createMol = ""
        createCity = ""
        createAddress = ""
        createEmail = ""
        createPhone = ""
        creating = false
        createError = null
    }

    // Търсенето по ДДС номер презаписва Булстат; по Булстат го пази, ако липсва в отговора.
    fun runCreatePartnerLookup(query: String, fromVatField: Boolean) {
        // Set before the callback and cleared inside it, so the lookup icons stay disabled until
        // onLookupPartner reports back.
        creating = true
        onLookupPartner(query) { ok, _, dto ->
            creating = false
            if (ok && dto != null) {
                createError = null
                // A Bulstat lookup keeps the typed Bulstat when the response's bulstat is blank,
                // whereas a VAT lookup always takes the response value, even a blank one.
                createBulstat = if (fromVatField) dto.bulstat else dto.bulstat.ifBlank { createBulstat }
                // The returned tax number is normalised by formatAutoVatNumber, so a number it
                // cannot format leaves the VAT field empty.
                createVat = formatAutoVatNumber(dto.taxNo)
                createCompany = dto.company.orEmpty()
                createAddress = dto.address.orEmpty()
                createCity = dto.city.orEmpty()
                createMol = dto.mol.orEmpty()
            } else {
                createError = "Няма открити данни."
                // On failure the field that was searched is kept and the other identifier is
                // cleared, together with the name, address, city, MOL, e-mail and phone.
                if (fromVatField) createBulstat = "" else createVat = ""
                createCompany = ""
                createAddress = ""
                createCity = ""
                createMol = ""
                createEmail = ""
                createPhone = ""
            }
        }
    }

    // The save button enables this only when VAT, Bulstat or company is non-blank, and it stays
    // disabled while creating.
    fun createPartnerFromDialog() {
        creating = true
        createError = null
        val bulstat = createBulstat.trim()
        val vat = createVat.trim()
        // Picks the fallback identifier in order: Bulstat, then VAT, then a fixed placeholder
        // word. With Bulstat blank and VAT "BG123" the code becomes "BG123".
        val code = bulstat.ifBlank { vat.ifBlank { "нов" } }
        // The arguments are positional and follow the DTO's constructor order: company, MOL, city,
        // address, phone, email, VAT, bulstat, then the group. A missing group is sent as -1. A
        // blank company name becomes singleNounCap plus the fallback code.
        val request = CreatePartnerRequestDTO(
            null,
            createCompany.trim().ifBlank { "$singleNounCap $code" },
            createMol.trim(),
            createCity.trim(),
            createAddress.trim(),
            createPhone.trim(),
            createEmail.trim(),
            vat,
            bulstat,
            0,
            selectedGroupId ?: -1,
        )
        onCreatePartner(request) { ok, message, created ->
            creating = false
            // Success requires both ok and a non-null created partner. A blank message is replaced
            // by a default success text.
            if (ok && created != null) {
                Toast.makeText(
                    context,
                    message.ifBlank {
                        if (pickSupplier) "Доставчикът е записан успешно." else "Клиентът е записан успешно."
                    },
                    Toast.LENGTH_SHORT
                ).show()
                // The form is closed and reset before onPartnerSelected, so the new partner is
                // handed on exactly as if its card had been tapped.
                showCreateDialog = false
                resetCreatePartnerForm()
                onPartnerSelected(created)
            } else {
                // On failure the form stays open with its input intact. The message is shown both
                // inline and as a long toast.
                val errorText = message.ifBlank {
                    if (pickSupplier) "Неуспешно създаване на доставчик." else "Неуспешно създаване на клиент."
                }
                createError = errorText
                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show()
            }
        }
    }

    // The confirm slot is empty because choosing happens by tapping a card, and both the close
    // button and outside taps call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Затвори") }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Избери $singleNoun")
                // Creation is offered only when the caller allows it and the list is not
                // restricted to allowed ids. Opening the form always starts from a cleared state.
                if (canCreatePartner && allowedPartnerIds == null) TextButton(onClick = {
                    resetCreatePartnerForm()
                    showCreateDialog = true
                    createError = null
                }) { Text("Нов") }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The inner text field is disabled and only displays the group name. Taps land on
                // the surrounding Box, whose clickable opens the group picker.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showGroupPicker = true },
                ) {
                    OutlinedTextField(
                        value = selectedGroupName,
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        label = { Text("Група") },
                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
                        singleLine = true,
                    )
                }
                Text(
                    text = "Път: $selectedGroupBreadcrumb",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = onSearchChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    label = { Text("Търси $singleNoun") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // Clearing goes through onSearchChange, because the query is owned by
                            // the caller.
                            IconButton(onClick = { onSearchChange("") }) {
                                Icon(Icons.Default.Clear, contentDescription = "Изчисти")
                            }
                        }
                    }
                )
                // The count reflects partnersForDisplay after all three filters, not the full
                // partners list.
                Text(
                    text = "${partnersForDisplay.size} $countNoun",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Скрива клавиатурата при скролиране на списъка.
                val hideKeyboardOnScroll = remember {
                    // Hides the keyboard on every pre-scroll event and returns Offset.Zero, so it
                    // consumes none of the scroll. The object is remembered once per composition
                    // of this column.
                    object : NestedScrollConnection {
                        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                            keyboardController?.hide()
                            return Offset.Zero
                        }
                    }
                }
                // Limited to 400 dp so the list scrolls inside the dialog instead of growing it.
                LazyColumn(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .nestedScroll(hideKeyboardOnScroll)
                ) {
                    // Shown both when nothing matches the search and when the group or allowed-id
                    // filters remove everything.
                    if (partnersForDisplay.isEmpty()) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(24.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "Няма намерени $pluralNouns",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    } else {
                        items(partnersForDisplay) { partner ->
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp)
                                    .then(
                                        if (partnersForDisplay.size == 1) {
                                            // When exactly one partner remains, its card is also
                                            // made focusable.
                                            Modifier.focusable(true).clickable { onPartnerSelected(partner) }
                                        } else {
                                            Modifier.clickable { onPartnerSelected(partner) }
                                        }
                                    ) ,
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.primaryContainer
                                )
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(
                                        text = partner.company ?: "",
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // The code line is omitted when the partner's code is null,
                                    // but an empty string still renders an empty line.
                                    partner.code?.let { code ->
                                        Text(
                                            code,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    )

    // The create form is a second dialog layered over the picker, and the partner list stays
    // composed underneath it.
    if (showCreateDialog) {
        val formScroll = rememberScrollState()
        // The save button requires that no request is pending and that at least one of VAT,
        // Bulstat or company is non-blank after trimming. Email, phone and the other fields are
        // optional.
        val canCreate = !creating &&
            (createVat.trim().isNotEmpty() || createBulstat.trim().isNotEmpty() || createCompany.trim().isNotEmpty())
        AlertDialog(
            onDismissRequest = {
                if (!creating) {
                    showCreateDialog = false
                    resetCreatePartnerForm()
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { createPartnerFromDialog() },
                    enabled = canCreate
                ) {
                    Text(if (creating) "Запис..." else "Запис")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCreateDialog = false
                        resetCreatePartnerForm()
                    },
                    enabled = !creating
                ) { Text("Отказ") }
            },
            title = { Text("Нов партньор") },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 460.dp)
                        .verticalScroll(formScroll),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Editing either identifier clears the error, but the other fields leave it in
                    // place. The keyboard's search action repeats the icon's check before looking
                    // up by Bulstat.
                    OutlinedTextField(
                        value = createBulstat,
                        onValueChange = {
                            createBulstat = it
                            createError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("ЕИК / Булстат") },
                        leadingIcon = { Icon(Icons.Default.AccountBox, contentDescription = null) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            if (!creating && createBulstat.trim().isNotEmpty()) runCreatePartnerLookup(createBulstat.trim(), fromVatField = false)
                        }),
                        trailingIcon = {
                            IconButton(
                                onClick = { runCreatePartnerLookup(createBulstat.trim(), fromVatField = false) },
                                enabled = !creating && createBulstat.trim().isNotEmpty()
                            ) {
                                Icon(Icons.Default.Search, contentDescription = "Търси по Булстат")
                            }
                        }
                    )
                    // Unlike the Bulstat field, the VAT field has no keyboard search action. A VAT
                    // lookup starts only from its trailing icon, with fromVatField = true.
                    OutlinedTextField(
                        value = createVat,
                        onValueChange = {
                            createVat = it
                            createError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("ДДС номер") },
                        leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                        trailingIcon = {
                            IconButton(
                                onClick = { runCreatePartnerLookup(createVat.trim(), fromVatField = true) },
                                enabled = !creating && createVat.trim().isNotEmpty()
                            ) {
                                Icon(Icons.Default.Search, contentDescription = "Търси по VAT")
                            }
                        }
                    )
                    OutlinedTextField(value = createCompany, onValueChange = { createCompany = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Име") })
                    OutlinedTextField(value = createAddress, onValueChange = { createAddress = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Адрес") })
                    OutlinedTextField(value = createCity, onValueChange = { createCity = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Град") })
                    OutlinedTextField(value = createMol, onValueChange = { createMol = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("МОЛ") })
                    OutlinedTextField(value = createEmail, onValueChange = { createEmail = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("E-mail") })
                    OutlinedTextField(value = createPhone, onValueChange = { createPhone = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Теле.") })
                    // The error stays until one of the identifier fields is edited, or a lookup or
                    // save is started or succeeds.
                    createError?.let { Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            }
        )
    }

    // A third dialog that changes the local selection and reports each choice through
    // onPartnerGroupFilterChange. Every choice closes the picker and returns focus to the search
    // field.
    if (showGroupPicker) {
        AlertDialog(
            onDismissRequest = { showGroupPicker = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showGroupPicker = false }) { Text("Затвори") }
            },
            title = { Text(if (pickSupplier) "Избор на група доставчици" else "Избор на група клиенти") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clears the group filter; a check mark shows when no group is selected.
                    TextButton(
                        onClick = {
                            selectedGroupId = null
                            onPartnerGroupFilterChange(null)
                            showGroupPicker = false
                            focusRequester.requestFocus()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            if (selectedGroupId == null) "✓ $allGroupsLabel" else allGroupsLabel,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    HorizontalDivider()
                    // The minimum height keeps the picker from collapsing when only a few root
                    // groups are visible.
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp, max = 460.dp)) {
                        // Tap handling follows a fixed order. A collapsed group with children is
                        // expanded first, without being selected. Once expanded, or if it is a
                        // leaf, tapping it selects it, and tapping the group that is already
                        // selected clears the filter. No tap collapses a group again.
                        items(orderedGroups) { (group, level) ->
                            TextButton(
                                onClick = {
                                    if (!expandedGroupCodes.contains(group.code) && childrenByParent[group.code].orEmpty().isNotEmpty()) {
                                        expandedGroupCodes = expandedGroupCodes + group.code
                                    } else if (selectedGroupId == group.id) {
                                        selectedGroupId = null
                                        onPartnerGroupFilterChange(null)
                                        showGroupPicker = false
                                        focusRequester.requestFocus()
                                    } else {
                                        selectedGroupId = group.id
                                        onPartnerGroupFilterChange(group.id)
                                        showGroupPicker = false
                                        focusRequester.requestFocus()
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    buildString {
                                        // Indents four spaces per depth level. A bullet marks the
                                        // selected group, ▼ marks an expanded group and ► a
                                        // collapsible one with children, while leaves get blank
                                        // padding in the arrow's place.
                                        append("    ".repeat(level))
                                        if (selectedGroupId == group.id) append("• ")
                                        if (expandedGroupCodes.contains(group.code)) append("▼ ")
                                        else if (childrenByParent[group.code].orEmpty().isNotEmpty()) append("► ")
                                        else append("    ")
                                        append(group.name.orEmpty())
                                    }
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Supplies the fields that prefixRank scores. It mirrors the single-token filter: an all-digit
 * first token ranks on company, code, tax number and bulstat, and anything else, including an
 * empty token list, ranks on company alone.
 */
private fun rankFields(partner: PartnerDTO, tokens: List<String>): Sequence<String> {
    val company = CatalogTextSearch.normalizeField(partner.company.orEmpty())
    val primaryToken = tokens.firstOrNull().orEmpty()
    return if (primaryToken.isNotEmpty() && primaryToken.all { it.isDigit() }) {
        sequenceOf(
            company,
            CatalogTextSearch.normalizeField(partner.code.orEmpty()),
            CatalogTextSearch.normalizeField(partner.taxNo.orEmpty()),
            CatalogTextSearch.normalizeField(partner.bulstat.orEmpty())
        )
    } else sequenceOf(company)
}

/** Връща ДДС номер във вида BG + цифри или празен низ, ако не може да се получи валиден номер. */
private fun formatAutoVatNumber(taxNo: String?): String {
    // Only a leading BG prefix, in any letter case, gets the lenient path. All non-digits after it
    // are dropped and no length is checked, so "bg 12-34" gives "BG1234" and "BG" alone gives "".
    val raw = taxNo?.trim().orEmpty()
    if (raw.isEmpty()) return ""
    if (raw.startsWith("BG", ignoreCase = true)) {
        val digits = raw.drop(2).filter { it.isDigit() }
        return if (digits.isNotEmpty()) "BG$digits" else ""
    }
    val digits = raw.filter { it.isDigit() }
    // Without the prefix the text must contain exactly 9 or 10 digits. "123456789" gives
    // "BG123456789", while "12345" gives "".
    if (digits.length != 9 && digits.length != 10) return ""
    return "BG$digits"
}
