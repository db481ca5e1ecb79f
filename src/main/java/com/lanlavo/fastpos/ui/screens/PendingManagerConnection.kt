package com.lanlavo.fastpos.ui.screens

/** Параметры подключения к диспетчерской, ожидающие подтверждения. */
internal data class PendingManagerConnection(
    val ip: String,
    val port: String,
    val databaseName: String,
    /** Вызывается после сохранения без перезапуска. */
    val afterSaveWithoutRestart: (() -> Unit)? = null
)
