package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState

/**
 * При нов документ РЕВИЗИЯ: след опита за възстановяване на черновата и зареждане на складовете
 * показва диалога за избор на склад, ако няма избран. Само веднъж.
 */
internal suspend fun revisionLocationPrompt(isRevisionDoc: Boolean, revisionWelcomeLocationPromptShown: MutableState<Boolean>, draftRestoreAttempted: MutableState<Boolean>, state: State<NewOrderUiState>, showRevisionLocationDialog: MutableState<Boolean>) {
    if (!isRevisionDoc) return
    if (revisionWelcomeLocationPromptShown.value) return
    // Waiting for the draft restore attempt keeps the prompt from opening before a restored draft
    // has had a chance to set the location.
    if (!draftRestoreAttempted.value) return
    if (readUiState(state).isLoading) return
    if (readUiState(state).locations.isEmpty()) return
    // When a location is already chosen, the prompt is marked as shown without opening, so it
    // stays closed even if the location is later cleared.
    if (readUiState(state).selectedLocation != null) {
        revisionWelcomeLocationPromptShown.value = true
        return
    }
    revisionWelcomeLocationPromptShown.value = true
    showRevisionLocationDialog.value = true
}
