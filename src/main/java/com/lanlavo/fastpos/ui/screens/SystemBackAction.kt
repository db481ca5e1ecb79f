/*
 * Captures a document screen's flags, state holders, navigation and view model, and replays them
 * into handleDocumentBackPress whenever it is invoked as a () -> Unit.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * The three Booleans are fixed at construction, but the MutableState holders are shared, so each
 * call reads and writes the screen's current values.
 */
internal class SystemBackAction(
    private val hasLinkedReferenceDocs: Boolean,
    private val isPosDoc: Boolean,
    private val isRevisionDoc: Boolean,
    private val requestPaneVisible: MutableState<Boolean>,
    private val showItemPicker: MutableState<Boolean>,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val posScanSuspendAutoFocus: MutableState<Boolean>,
    private val showPartnerDialog: MutableState<Boolean>,
    private val showNoteDialog: MutableState<Boolean>,
    private val showRevisionExitConfirm: MutableState<Boolean>,
    private val navController: NavController,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val documentBackLocked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional and several share the type MutableState<Boolean>, so swapping
        // two of them here would still compile but would mix up which state gets used.
        handleDocumentBackPress(
            hasLinkedReferenceDocs,
            isPosDoc,
            isRevisionDoc,
            requestPaneVisible,
            showItemPicker,
            pickerInitialItemId,
            replaceRowIndexAfterPicker,
            posScanSuspendAutoFocus,
            showPartnerDialog,
            showNoteDialog,
            showRevisionExitConfirm,
            navController,
            viewModel,
            context,
            documentBackLocked
        )
    }
}
