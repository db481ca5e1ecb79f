/*
 * Builds the document screen's back-press handler as a lambda that captures the screen's flags, UI
 * state holders, navigation controller, view model and context. It forwards all of them unchanged
 * to handleDocumentBackPress. Nothing runs when the lambda is built; the work happens each time it
 * is invoked.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * The three Boolean flags are fixed when the lambda is created, so a changed flag needs a new
 * handler, while each MutableState is read at call time.
 */
private fun documentBackPressAction(
    hasLinkedReferenceDocs: Boolean,
    isPosDoc: Boolean,
    isRevisionDoc: Boolean,
    requestPaneVisible: MutableState<Boolean>,
    showItemPicker: MutableState<Boolean>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    showPartnerDialog: MutableState<Boolean>,
    showNoteDialog: MutableState<Boolean>,
    showRevisionExitConfirm: MutableState<Boolean>,
    navController: NavController,
    viewModel: OrdersViewModel,
    context: Context,
    documentBackLocked: MutableState<Boolean>
): () -> Unit = {
    handleDocumentBackPress(
        hasLinkedReferenceDocs = hasLinkedReferenceDocs,
        isPosDoc = isPosDoc,
        isRevisionDoc = isRevisionDoc,
        requestPaneVisible = requestPaneVisible,
        showItemPicker = showItemPicker,
        pickerInitialItemId = pickerInitialItemId,
        replaceRowIndexAfterPicker = replaceRowIndexAfterPicker,
        posScanSuspendAutoFocus = posScanSuspendAutoFocus,
        showPartnerDialog = showPartnerDialog,
        showNoteDialog = showNoteDialog,
        showRevisionExitConfirm = showRevisionExitConfirm,
        navController = navController,
        viewModel = viewModel,
        context = context,
        documentBackLocked = documentBackLocked
    )
}
