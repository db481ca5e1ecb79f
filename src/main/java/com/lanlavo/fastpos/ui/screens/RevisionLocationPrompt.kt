package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState

/**
 * При нов документ РЕВИЗИЯ: след опита за възстановяване на черновата и зареждане на складовете
 * показва диалога за избор на склад, ако няма избран. Само веднъж.
 */
private suspend fun revisionLocationPrompt(isRevisionDoc: Boolean, revisionWelcomeLocationPromptShown: MutableState<Boolean>, draftRestoreAttempted: MutableState<Boolean>, state: State<NewOrderUiState>, showRevisionLocationDialog: MutableState<Boolean>) {
    if (!isRevisionDoc) return
    if (orderDocumentScreenLambda198(revisionWelcomeLocationPromptShown)) return
    // Waiting for the draft restore attempt keeps the prompt from opening before a restored draft
    // has had a chance to set the location.
    if (!orderDocumentScreenLambda144(draftRestoreAttempted)) return
    if (orderDocumentScreenLambda52(state).isLoading) return
    if (orderDocumentScreenLambda52(state).locations.isEmpty()) return
    // When a location is already chosen, the prompt is marked as shown without opening, so it
    // stays closed even if the location is later cleared.
    if (orderDocumentScreenLambda52(state).selectedLocation != null) {
        orderDocumentScreenLambda199(revisionWelcomeLocationPromptShown, true)
        return
    }
    orderDocumentScreenLambda199(revisionWelcomeLocationPromptShown, true)
    orderDocumentScreenLambda193(showRevisionLocationDialog, true)
}
