/*
 * Holds fifteen document screen values as a () -> Unit and forwards all of them to
 * handleDocumentBackPress on each call.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * Boolean constructor values are copies taken when the object is built. The MutableState ones
 * refer to the live screen state, so any changes made while handling the back press are visible to
 * the screen.
 */
internal class TopBarBackAction(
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
        // The order must match handleDocumentBackPress parameter by parameter. The Int? holders,
        // and the Boolean holders, could each be swapped among themselves without a compile error.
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
