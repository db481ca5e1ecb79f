/*
 * Keeps the manager's required app version code and name in the "app_settings" preferences and
 * compares the stored code with this build's version code, 55. storeRequirement and
 * clearRequirement write or remove both keys together, through apply(), so the pair stays
 * consistent. isUpdateRequired and requiredVersionLabel read back whatever was last written.
 */
package com.lanlavo.fastpos.update

import android.content.Context
import android.content.SharedPreferences

object AppUpdateGate {

    const val PREF_REQUIRED_CODE = "manager_required_app_version_code"
    const val PREF_REQUIRED_NAME = "manager_required_app_version_name"

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun storeRequirement(prefs: SharedPreferences, code: Int, name: String) {
        prefs.edit()
            .putInt(PREF_REQUIRED_CODE, code)
            .putString(PREF_REQUIRED_NAME, name)
            .apply()
    }

    fun clearRequirement(prefs: SharedPreferences) {
        prefs.edit()
            .remove(PREF_REQUIRED_CODE)
            .remove(PREF_REQUIRED_NAME)
            .apply()
    }

    fun isUpdateRequired(context: Context): Boolean {
        // A missing key reads as 0, which never requires an update. For example, a stored 56
        // returns true, and a stored 55 or 40 returns false.
        val required = prefs(context).getInt(PREF_REQUIRED_CODE, 0)
        // 55 is the version code of this build
        return required > 0 && 55 < required
    }

    fun requiredVersionLabel(context: Context): String {
        val prefs = prefs(context)
        val code = prefs.getInt(PREF_REQUIRED_CODE, 0)
        val name = prefs.getString(PREF_REQUIRED_NAME, "").orEmpty().trim()
        // A blank or missing name falls back to the code alone. For example, name "" with code 56
        // gives "код 56".
        return if (name.isNotEmpty()) "$name ($code)" else "код $code"
    }
}
