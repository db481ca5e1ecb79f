/*
 * Keeps a per-device, per-user "next counter" and the last used device id in the "app_settings"
 * shared preferences. Counters never go below 1 on read or write. adoptServerNextCounter merges a
 * server value by taking the maximum, so it never moves the stored counter backwards.
 */
package com.lanlavo.fastpos.util

import android.content.Context

object FiscalUnpLocalStore {
    private const val PREF_LAST_ECR_ID = "fiscal_unp_last_ecr_id"

    private fun prefKey(ecrId: String, userId: Int): String =
        "fiscal_unp_next_${ecrId.trim()}_${userId.coerceAtLeast(1)}"

    fun writeLastEcrId(context: Context, ecrId: String) {
        val normalized = ecrId.trim()
        // A blank id is ignored and keeps the previously stored one.
        if (normalized.isEmpty()) return
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_LAST_ECR_ID, normalized)
            .apply()
    }

    fun readLastEcrId(context: Context): String? =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString(PREF_LAST_ECR_ID, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    fun readNextCounter(context: Context, ecrId: String, userId: Int): Long {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Missing keys give 1, and stored values of 0 or below are read as 1.
        return prefs.getLong(prefKey(ecrId, userId), 1L).coerceAtLeast(1L)
    }

    fun writeNextCounter(context: Context, ecrId: String, userId: Int, nextCounter: Long) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putLong(prefKey(ecrId, userId), nextCounter.coerceAtLeast(1L))
            .apply()
    }

    fun adoptServerNextCounter(context: Context, ecrId: String, userId: Int, serverNextCounter: Long) {
        val local = readNextCounter(context, ecrId, userId)
        val server = serverNextCounter.coerceAtLeast(1L)
        // Example: a local 5 and a server 3 keep 5, while a local 2 and a server 9 store 9.
        writeNextCounter(context, ecrId, userId, maxOf(local, server))
    }
}
