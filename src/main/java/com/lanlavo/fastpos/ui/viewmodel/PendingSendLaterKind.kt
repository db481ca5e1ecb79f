/*
 * The four kinds of document a send-later entry can hold.
 */
package com.lanlavo.fastpos.ui.viewmodel

enum class PendingSendLaterKind {
    OPERATION,
    TRANSFER,
    MI_DRAFT,
    REVISION
}
