/*
 * Sync modes with the Bulgarian label shown in the sync log.
 */
package com.lanlavo.fastpos.data.local.offline

enum class OfflineSyncLogMode(val labelBg: String) {
    UPLOAD_ONLY("Изпращане на операции"),
    FULL("Пълна синхронизация"),
}
