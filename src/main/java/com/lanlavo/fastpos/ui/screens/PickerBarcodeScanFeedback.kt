package com.lanlavo.fastpos.ui.screens

/** Результат скана штрихкода в подборе: сообщение о добавлении или штрихкод, для которого не нашлось совпадения. */
data class PickerBarcodeScanFeedback(val addedMessage: String? = null, val noMatchBarcode: String? = null)
