/*
 * Handles a group choice as one callable that updates the selected-group state, resets the search
 * and the partner filter, and closes the group tree dialog.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.lanlavo.fastpos.data.model.PartnersGroupDTO

private class GroupSelectAction(
    private val group: PartnersGroupDTO,
    private val onSearchChange: (String) -> Unit,
    private val onPartnerGroupFilterChange: (Int?) -> Unit,
    private val focusRequester: FocusRequester,
    private val selectedGroupId: MutableState<Int?>,
    private val showGroupTreeDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * The search is cleared before the filter is set to group.id, and focus is requested only
     * after the dialog state is set to false.
     */
    override fun invoke() {
        setSelectedGroupId(selectedGroupId, group.id)
        onSearchChange("")
        onPartnerGroupFilterChange(group.id)
        setShowGroupTreeDialog(showGroupTreeDialog, false)
        focusRequester.requestFocus()
    }
}
