package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.util.OfflineConnectionMode

/**
 * При отворен документ СТОРНИРАНЕ/КРЕДИТНО известие: веднага след избор на клиент и склад
 * (и без вече връзки) показва диалога за избор на оригинална склад. продажба — без допълнителен клик.
 * Не се показва в офлайн режим, при търсене по артикул и повторно за същия клиент.
 */
internal suspend fun stornoCreditAutoPick(isStornoCreditDoc: Boolean, context: Context, saleItemSearchStornoPickMode: MutableState<Boolean>, state: State<NewOrderUiState>, stornoAutoPickPartnerId: MutableState<Int?>, showStornoSalePickDialog: MutableState<Boolean>) {
    // Each guard returns early without setting anything, so a later run with changed inputs can
    // still open the dialog.
    if (!isStornoCreditDoc) return
    if (readSaleItemSearchStornoPickMode(saleItemSearchStornoPickMode)) return
    if (OfflineConnectionMode.isExplicitOffline(context)) return
    val pid = readUiState(state).selectedPartner?.id ?: return
    readUiState(state).selectedLocation ?: return
    if (readUiState(state).linkedStornoSourceDocuments.isNotEmpty()) return
    // The remembered partner id blocks repeat prompts for the same client; picking a different
    // client opens the dialog again.
    if (readStornoAutoPickPartnerId(stornoAutoPickPartnerId) == pid) return
    // The partner is stored before the dialog opens, so closing the dialog does not make it
    // reappear for this client.
    writeStornoAutoPickPartnerId(stornoAutoPickPartnerId, pid)
    writeShowStornoSalePickDialog(showStornoSalePickDialog, true)
}
