/*
 * Where the UI goes after an offline document is queued for later sending.
 */
package com.lanlavo.fastpos.ui.viewmodel

enum class AfterOfflineSendLater { NEW_SAME_OPERATION, GO_HOME }
