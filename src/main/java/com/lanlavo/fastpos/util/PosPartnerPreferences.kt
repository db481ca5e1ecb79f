/*
 * Keeps a default sales client, as an id and a trimmed name, in the preferences from
 * AppUserPreferences.prefs. Reading the id also moves a saved last-partner id into the default
 * slot once, so readDefaultPartnerId can write preferences. isDefaultConfigured and
 * isDefaultPartner both go through that read.
 */
package com.lanlavo.fastpos.util

import android.content.Context

object PosPartnerPreferences {

    private const val PREF_DEFAULT_PARTNER_ID = "pos_default_partner_id"
    private const val PREF_DEFAULT_PARTNER_NAME = "pos_default_partner_name"
    private const val PREF_LAST_PARTNER_ID = "pos_last_partner_id"

    /** Задаёт клиента по умолчанию для продаж; старый «последний покупатель» удаляется. */
    fun setDefaultPartner(context: Context, partnerId: Int, partnerName: String) {
        // A zero or negative id means no client, so both keys are removed rather than saving
        // something like id 0.
        if (partnerId <= 0) {
            clearDefaultPartner(context)
            return
        }
        AppUserPreferences.prefs(context).edit()
            .putInt(PREF_DEFAULT_PARTNER_ID, partnerId)
            .putString(PREF_DEFAULT_PARTNER_NAME, partnerName.trim())
            .remove(PREF_LAST_PARTNER_ID)
            .apply()
    }

    fun clearDefaultPartner(context: Context) {
        AppUserPreferences.prefs(context).edit()
            .remove(PREF_DEFAULT_PARTNER_ID)
            .remove(PREF_DEFAULT_PARTNER_NAME)
            .apply()
    }

    fun readDefaultPartnerId(context: Context): Int? {
        val prefs = AppUserPreferences.prefs(context)
        val explicitDefault = prefs.getInt(PREF_DEFAULT_PARTNER_ID, 0)
        // Zero is the getInt fallback, so only positive ids count as set.
        if (explicitDefault > 0) return explicitDefault

        // Однократная миграция: сохранённый «последний покупатель» становится клиентом по умолчанию.
        return prefs.getInt(PREF_LAST_PARTNER_ID, 0)
            .takeIf { it > 0 }
            ?.also { migratedPartnerId ->
                prefs.edit()
                    .putInt(PREF_DEFAULT_PARTNER_ID, migratedPartnerId)
                    .remove(PREF_LAST_PARTNER_ID)
                    .apply()
            }
    }

    /**
     * The name is never migrated, so after migration the id can be set while this returns an empty
     * string.
     */
    fun readDefaultPartnerName(context: Context): String =
        AppUserPreferences.prefs(context).getString(PREF_DEFAULT_PARTNER_NAME, "")
            ?.trim()
            .orEmpty()

    fun isDefaultConfigured(context: Context): Boolean = readDefaultPartnerId(context) != null

    /**
     * A null or non-positive id is never the default; for example, 5 matches only when the
     * possibly migrated stored id is 5.
     */
    fun isDefaultPartner(context: Context, partnerId: Int?): Boolean =
        partnerId?.let { it > 0 && readDefaultPartnerId(context) == it } == true
}
