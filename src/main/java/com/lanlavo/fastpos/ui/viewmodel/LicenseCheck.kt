/*
 * Decides whether the device may operate by asking the manager server to resolve this device, then
 * caches the resolved identity, user, object, permissions and version requirement in the
 * app_settings preferences. LicenseCheck holds a context, the OrdersViewModel that does the
 * reporting and cache work, and a callback. run is the single entry point and must be called from
 * a coroutine. Control moves from offline and cached shortcuts, through a POST to the resolve
 * endpoint, to an optional bootstrap fetch, and each exit hands its outcome to the view model on
 * the main dispatcher. Any exception ends in a catch that chooses between offline, cached and
 * error reporting.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastpos.data.model.BootstrapResponseDTO
import com.lanlavo.fastpos.data.network.RetrofitClient
import com.lanlavo.fastpos.device.DeviceIdentity
import com.lanlavo.fastpos.update.AppUpdateGate
import com.lanlavo.fastpos.update.LicenseCheckOutcome
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.OperationPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps no state beyond its constructor values. onResult is never called here directly; it is only
 * passed to the view model's report methods.
 */
internal class LicenseCheck(
    private val context: Context,
    private val model: OrdersViewModel,
    private val onResult: (LicenseCheckOutcome) -> Unit,
) {
    /**
     * Does blocking network I/O through OkHttp execute and the api call, so the caller should run
     * it off the main thread. Every branch ends in a report call switched to Dispatchers.Main,
     * followed by return or the end of the method.
     */
    suspend fun run() { try {
                        // RetrofitClient is initialised before sharedHttpClient is requested
                        // further down.
                        RetrofitClient.init(context)
                        // All reads and writes below use this one private app_settings file, and
                        // the same object is passed to the view model's cache and report methods.
                        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

                        // ─── OFFLINE MODE CHECK ───
                        // In explicit offline mode we skip the manager entirely
                        // and rely on the last cached credentials.
                        if (OfflineConnectionMode.isExplicitOffline(context)) {
                            withContext(Dispatchers.Main) { model.reportResolvedOfflineLicense(context, prefs, onResult) }
                            return
                        }

                        // The quick reachability probe runs only when a usable cached license
                        // exists. If the manager is then unreachable, the cached data is reported
                        // and no resolve request is sent. A reachable manager still gets the full
                        // online check.
                        if (model.canUseCachedLicense(prefs)) {
                            val managerReachable = model.isManagerReachableQuick(context)
                            if (!managerReachable) {
                                withContext(Dispatchers.Main) { model.reportCachedLicense(context, prefs, onResult) }
                                return
                            }
                        }

                        // Port 18701 is the default when none is stored. The same host and port
                        // pair is rebuilt later as the manager key for object isolation.
                        val managerIp = prefs.getString("manager_ip", "") ?: ""
                        val managerPort = prefs.getString("manager_port", "18701") ?: "18701"
                        val androidId = DeviceIdentity.getAndroidId(context)
                        val deviceName = DeviceIdentity.getDeviceModelLabel()
                        // Вече получен от мениджъра manager_device_id — изпраща се само ако не е празен.
                        val managerDeviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()

                        // Without an Android ID the manager has nothing to resolve, so the check
                        // stops before any request is built.
                        if (androidId.isBlank()) {
                            withContext(Dispatchers.Main) { model.reportMissingAndroidId(onResult) }
                            return
                        }

                        // Plain HTTP to the stored host and port, posting to the device resolve
                        // path.
                        val baseUrl = "http://$managerIp:$managerPort/api/device/resolve"
                        val json = JsonObject().apply {
                            addProperty("android_id", androidId)
                            addProperty("app_name", "FastPOS")
                            addProperty("device_name", deviceName)
                            // manager_device_id is left out rather than sent empty, so a device
                            // with no stored id is identified by android_id alone.
                            if (managerDeviceId.isNotBlank()) addProperty("manager_device_id", managerDeviceId)
                            // Recovery context: изпращаме ги само ако имаме кеширани стойности

                            val cachedUserId = prefs.getInt("user_id", 0)
                            // The recovery fields are sent only when cached values exist. Ids of
                            // zero or less, where 0 is the getInt default, and a blank valid-until
                            // count as nothing cached. A cached user or object with no stored name
                            // sends an empty name.
                            if (cachedUserId > 0) {
                                addProperty("recovery_user_id", cachedUserId)
                                addProperty("recovery_user_name", prefs.getString("user_name", "") ?: "")
                            }
                            val cachedObjId = prefs.getInt("object_id", 0)
                            if (cachedObjId > 0) {
                                addProperty("recovery_object_id", cachedObjId)
                                addProperty("recovery_object_name", prefs.getString("object_name", "") ?: "")
                            }
                            val cachedVu = prefs.getString("license_valid_until", "") ?: ""
                            if (cachedVu.isNotBlank()) addProperty("recovery_valid_until", cachedVu)
                        }

                        val callHttp = RetrofitClient.sharedHttpClient()
                        val req = Request.Builder()
                            .url(baseUrl)
                            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                            .build()
                        // execute blocks until the response arrives and throws on connection
                        // failure, which lands in the outer catch. The HTTP status is not
                        // inspected; only the JSON body decides the result.
                        val resp: okhttp3.Response = callHttp.newCall(req).execute()
                        val respBody = resp.body?.string() ?: ""
                        val result = Gson().fromJson(respBody, JsonObject::class.java)
                        // A missing or non-true valid field makes valid false, so anything other
                        // than valid:true is treated as a blocked license. The device id is
                        // trimmed; the token is not.
                        val valid = result?.get("valid")?.asBoolean == true
                        val resolvedDeviceId = result?.get("device_id")?.asString?.trim().orEmpty()
                        val deviceToken = result?.get("device_token")?.asString ?: ""

                        if (!valid) {
                            val message = result?.get("message")?.asString ?: "Невалиден лиценз"
                            // Even on rejection, any identity the manager returned is stored, so a
                            // later run sends manager_device_id. Both keys are written together,
                            // so a blank one overwrites its cached value.
                            if (deviceToken.isNotBlank() || resolvedDeviceId.isNotBlank()) {
                                prefs.edit()
                                    .putString("device_token", deviceToken)
                                    .putString("manager_device_id", resolvedDeviceId)
                                    .apply()
                            }
                            withContext(Dispatchers.Main) { model.reportLicenseBlocked(onResult, message) }
                            return
                        }

                        // A valid answer is accepted only with both a token and a device id.
                        // Missing either is reported separately from a rejection, and nothing is
                        // saved.
                        if (deviceToken.isBlank() || resolvedDeviceId.isBlank()) {
                            withContext(Dispatchers.Main) { model.reportManagerIdentityMissing(onResult) }
                            return
                        }

                        // Saved before the bootstrap fetch, so the resolved identity persists even
                        // if everything after this point throws or returns early.
                        prefs.edit()
                            .putString("device_token", deviceToken)
                            .putString("manager_device_id", resolvedDeviceId)
                            .apply()

                        // These are fallbacks for when the resolve body lacks the fields: user 1,
                        // object -1, and empty names and valid-until. They reach prefs only when
                        // bootstrap is invalid, has no config, or throws. asInt on a non-numeric
                        // value throws into the outer catch.
                        val userId = result?.get("user_id")?.asInt ?: 1
                        val userName = result?.get("user_name")?.asString ?: ""
                        val objectId = result?.get("object_id")?.asInt ?: -1
                        val objectName = result?.get("object_name")?.asString ?: ""
                        val validUntil = result?.get("valid_until")?.asString ?: ""

                        // Изтегли bootstrap snapshot с права, blocked controls и регистрация.
                        // При грешка тук пазим данните от resolve и продължаваме.
                        try {
                        // Uses the device id just resolved. A non-success response, a null body or
                        // valid false takes the else branch, which writes the resolve values, and
                        // the check still succeeds.
                        val bootstrapResp: retrofit2.Response<BootstrapResponseDTO> = model.api.getBootstrap(resolvedDeviceId)
                        val poco = bootstrapResp.body()
                        if (bootstrapResp.isSuccessful && poco != null && poco.valid) {
                            // registration is stored as JSON only when present. An absent
                            // registration leaves any earlier registration_json in place.
                            poco.registration?.let { reg ->
                                prefs.edit().putString("registration_json", Gson().toJson(reg)).apply()
                            }

                            val cfg = poco.config
                            if (cfg != null) {
                                val lockByObj = cfg.lockUsersByObject
                                val allowedRaw: List<Int> = cfg.allowedObjectIds
                                // When lock_users_by_object is on and the allowed list is not
                                // empty, the configured object must be in that list; otherwise the
                                // first allowed id is used. For example, allowed [3, 7] with
                                // objectId 5 gives 3, and with objectId 7 gives 7. With the lock
                                // off or an empty list, objectId 5 stays 5.
                                val effectiveObjectId = if (lockByObj && allowedRaw.isNotEmpty()) {
                                    if (allowedRaw.contains(cfg.objectId)) cfg.objectId else allowedRaw.first()
                                } else cfg.objectId

                                // [OBJECT ISOLATION] При смяна на обект → изтриваме кеша
                                val managerKey = prefs.getString("manager_ip", "") + ":" + prefs.getString("manager_port", "18701")
                                // It receives the new object id, data generation, manager key and
                                // user id before prefs are overwritten below, so prefs still hold
                                // the previous values while it runs. The key is host and port
                                // joined by a colon.
                                model.checkAndInvalidateCache(context, poco.dataGeneration, effectiveObjectId, managerKey, cfg.userId)

                                // Max discount is clamped to 0–100 here and again in UI state, so
                                // 120 becomes 100 and -5 becomes 0. Allowed object ids are stored
                                // comma-joined, so [3, 7] becomes "3,7".
                                prefs.edit()
                                    .putInt("user_id", cfg.userId)
                                    .putString("user_name", cfg.userName)
                                    .putInt("object_id", effectiveObjectId)
                                    .putString("object_name", cfg.objectName)
                                    .putString("license_valid_until", validUntil)
                                    .putBoolean("vat_included", cfg.vatIncluded)
                                    .putInt("work_mode", cfg.workMode)
                                    .putFloat("max_discount_percent", cfg.maxDiscountPercent.toFloat().coerceIn(0f, 100f))
                                    .putBoolean("lock_users_by_object", cfg.lockUsersByObject)
                                    .putBoolean("number_documents_by_object", cfg.numberDocumentsByObject)
                                    .putString("allowed_object_ids", cfg.allowedObjectIds.joinToString(","))
                                    // Operation permissions — кешираме ги локално.
                                    .putBoolean("allow_price_rules", cfg.allowPriceRules)
                                    .putBoolean("allow_edit_sale_price", cfg.allowEditSalePrice)
                                    .putBoolean("show_available_quantities", cfg.showAvailableQuantities)
                                    .putBoolean("show_cost_prices", cfg.showCostPrices)
                                    .putBoolean("allow_negative_store", cfg.allowNegativeStore)
                                    .apply()

                                // Blocked controls are stored after the main edit. apply writes to
                                // disk asynchronously, but readers of these preferences in the
                                // same process see the new values at once.
                                OperationPermissions.storeBlockedControls(prefs, cfg.blockedControls)

                                // Listeners are notified only after every permission value is in
                                // prefs. The new-order UI state is then updated in one copy, so
                                // observers see a single combined change.
                                model.notifyUserSecurityChanged()

                                // ─── ПОПЪЛНИ UI STATE ВЕДНАГА (едно копие) ───
                                model._newOrderState.value = model._newOrderState.value.copy(
                                    currentUserId = cfg.userId,
                                    allowPriceRules = cfg.allowPriceRules,
                                    allowEditSalePrice = cfg.allowEditSalePrice,
                                    showAvailableQuantities = cfg.showAvailableQuantities,
                                    showCostPrices = cfg.showCostPrices,
                                    maxDiscountPercent = cfg.maxDiscountPercent.coerceIn(0.0, 100.0),
                                    vatIncluded = cfg.vatIncluded,
                                    workMode = cfg.workMode,
                                    allowNegativeStore = cfg.allowNegativeStore
                                )
                            } else {
                                // Bootstrap succeeded but sent no config. The resolve fields are
                                // used, and the permission keys keep their previously cached
                                // values.
                                prefs.edit()
                                    .putInt("user_id", userId)
                                    .putString("user_name", userName)
                                    .putInt("object_id", objectId)
                                    .putString("object_name", objectName)
                                    .putString("license_valid_until", validUntil)
                                    .apply()
                            }

                            // ─── APP UPDATE CHECK ───
                            // Сравнява versionCode-а на инсталираното приложение с изисквания
                            // от мениджъра. При разлика записваме изискването и уведомяваме;
                            // иначе изчистваме записано по-рано изискване.
                            val mobileApp = poco.mobileApp
                            // A missing mobileApp or a requiredVersionCode of 0 or less means
                            // there is no requirement, and any stored one is cleared.
                            if (mobileApp != null && mobileApp.requiredVersionCode > 0) {
                                // The local code is the fixed value 55, labelled 1.30 (55). Any
                                // difference, higher or lower, stores the requirement and stops
                                // the check.
                                val localVersionCode = 55
                                if (localVersionCode != mobileApp.requiredVersionCode) {
                                    AppUpdateGate.storeRequirement(
                                        prefs,
                                        mobileApp.requiredVersionCode,
                                        mobileApp.requiredVersionName
                                    )
                                    // A blank required name is replaced by a generic word, giving
                                    // a label such as "2.0 (код 60)".
                                    val versionLabel = mobileApp.requiredVersionName.ifBlank { "версия" } +
                                        " (код ${mobileApp.requiredVersionCode})"
                                    val installedLabel = "1.30 (55)"
                                    // This branch runs only when the codes differ, so >= here
                                    // means the app is strictly newer than the manager's
                                    // requirement. The other message covers an older app.
                                    val message = if (localVersionCode >= mobileApp.requiredVersionCode) {
                                        "FastPOS е с по-нова версия от тази в Мениджъра. Мениджърът е на $versionLabel, а приложението е $installedLabel. Препоръчително е изравняване към версията от Мениджъра за съвместимост."
                                    } else {
                                        "Мениджърът изисква по-нова версия на FastPOS: $versionLabel. Текуща инсталация: $installedLabel. Изтеглете и инсталирайте актуализацията за изравняване на версиите. Започнатата продажба остава като чернова."
                                    }
                                    withContext(Dispatchers.Main) {
                                        model.reportAppUpdateRequired(onResult, message, mobileApp)
                                    }
                                    // Returning here skips license_last_online_ok_ms and
                                    // reportUpdateGateStatus, so a version mismatch never counts
                                    // as a successful online check.
                                    return
                                }
                                // Локалната версия съвпада с mobile_app row от мениджъра.
                                // Чистим stale записано изискване от предишен mismatch.
                                AppUpdateGate.clearRequirement(prefs)
                            } else {
                                AppUpdateGate.clearRequirement(prefs)
                            }
                        } else {
                            // Лицензът е валиден, но bootstrap данните не са налични — пазим данните от resolve.
                            prefs.edit()
                                .putInt("user_id", userId)
                                .putString("user_name", userName)
                                .putInt("object_id", objectId)
                                .putString("object_name", objectName)
                                .putString("license_valid_until", validUntil)
                                .apply()
                        }
                        } catch (bootstrapError: Exception) {
                            // An exception thrown partway through the config handling also lands
                            // here. The resolve values then overwrite any user and object fields
                            // already written, and execution continues to the success report.
                            prefs.edit()
                                .putInt("user_id", userId)
                                .putString("user_name", userName)
                                .putInt("object_id", objectId)
                                .putString("object_name", objectName)
                                .putString("license_valid_until", validUntil)
                                .apply()
                        }

                        // Записваме времето на успешен online check
                        prefs.edit().putLong("license_last_online_ok_ms", System.currentTimeMillis()).apply()
                        // Reached after every bootstrap path that did not return, failures
                        // included, with the timestamp saved just before. When bootstrap failed,
                        // clearRequirement was not called, so the gate may still hold a
                        // requirement stored by an earlier run.
                        withContext(Dispatchers.Main) { model.reportUpdateGateStatus(context, onResult) }
                    } catch (e: Exception) {
                        // prefs is fetched again because the value from the try block is out of
                        // scope here.
                        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        // Ако режимът е explicit OFFLINE, не питаме мениджър
                        if (OfflineConnectionMode.isExplicitOffline(context)) {
                            // This path reports through checkLicenseOffline, a different method
                            // from the reportResolvedOfflineLicense used at the start.
                            withContext(Dispatchers.Main) { model.checkLicenseOffline(context, prefs, onResult) }
                            return
                        }

                        // При грешка в мрежата — ако имаме използваеми кеширани данни, продължаваме
                        if (model.isLicenseConnectivityFailure(e) && model.canUseCachedLicense(prefs)) {
                            withContext(Dispatchers.Main) { model.reportCachedLicenseChecked(context, prefs, onResult) }
                        } else {
                            withContext(Dispatchers.Main) { model.reportLicenseCheckError(onResult, e) }
                    }
                }
                }

}
