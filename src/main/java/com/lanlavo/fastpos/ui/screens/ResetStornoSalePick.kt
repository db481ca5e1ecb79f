/*
 * Clears the pick dialog's transient state once its visibility flag reads false; while the dialog
 * is shown it does nothing.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi

/** Диалог выбора чека для сторно закрыт — сбрасываем список, ошибку и признак загрузки. */
internal fun resetStornoSalePick(
    showStornoSalePickDialog: MutableState<Boolean>,
    stornoSalePickList: MutableState<List<StornoCreditSalePickUi>?>,
    stornoSalePickError: MutableState<String?>,
    stornoSalePickLoading: MutableState<Boolean>
) {
    // Only the list, the error and the loading flag are reset; the pick mode, initial pick and
    // partner id written by openStornoSalePick stay as they are.
    if (!readShowStornoSalePickDialog(showStornoSalePickDialog)) {
        writeStornoSalePickList(stornoSalePickList, null)
        writeStornoSalePickError(stornoSalePickError, null)
        writeStornoSalePickLoading(stornoSalePickLoading, false)
    }
}
