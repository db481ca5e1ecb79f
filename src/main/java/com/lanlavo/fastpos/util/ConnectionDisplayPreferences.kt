/*
 * Resolves display names for the selected object and user, preferring the offline cache over
 * preferences. Each resolver reads a stored id and, if it is positive, takes the trimmed name of
 * the cache entry with that id. A non-empty cache name is written back to preferences when it
 * differs, so the stored copy follows the cache.
 */
package com.lanlavo.fastpos.util

import android.content.Context
import android.content.SharedPreferences

import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache

object ConnectionDisplayPreferences {

    fun resolveObjectName(context: Context, prefs: SharedPreferences): String {
        val objectId = prefs.getInt("object_id", -1)
        if (objectId > 0) {
            val fromDict = OfflineMasterDataCache.readLocations(context)
                .find { it.id == objectId }
                ?.name
                ?.trim()
                .orEmpty()
            if (fromDict.isNotEmpty()) {
                val stored = prefs.getString("object_name", "").orEmpty().trim()
                // Comparing against the trimmed stored name skips a write when only surrounding
                // whitespace differs.
                if (stored != fromDict) {
                    prefs.edit().putString("object_name", fromDict).apply()
                }
                return fromDict
            }
        }
        // Reached for a missing or non-positive id, an unknown id, or a blank cache name.
        return prefs.getString("object_name", "").orEmpty().trim()
    }

    fun resolveUserName(context: Context, prefs: SharedPreferences): String {
        val userId = prefs.getInt("user_id", -1)
        if (userId > 0) {
            val fromDict = OfflineMasterDataCache.readUsers(context)
                .find { it.id == userId }
                ?.name
                ?.trim()
                .orEmpty()
            if (fromDict.isNotEmpty()) {
                val stored = prefs.getString("user_name", "").orEmpty().trim()
                if (stored != fromDict) {
                    prefs.edit().putString("user_name", fromDict).apply()
                }
                return fromDict
            }
        }
        return prefs.getString("user_name", "").orEmpty().trim()
    }
}
