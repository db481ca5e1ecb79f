/*
 * Fetches the APK from the Manager address stored in the app settings, then starts the system
 * installer on it. Callers run downloadApkToCache first and pass its file to startInstall. The
 * download runs on the IO dispatcher. Every failure comes back as a failed Result with a Bulgarian
 * message instead of a throw, including missing settings, an HTTP error or an empty file.
 * startInstall returns false without launching anything while the app may not request package
 * installs.
 */
package com.lanlavo.fastpos.update

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the FastPOS APK that the Manager serves (the version it requires) into the cache and
 * hands it to the system installer through the app's FileProvider.
 */
object MobileAppUpdateInstaller {

    private const val APK_PATH = "api/mobile-app/apk"

    /**
     * The long read timeout suits one large body; OkHttp applies it to each wait for data, not to
     * the whole download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The require and check calls inside runCatching become Result.failure, so the caller only
     * reads the Result. A blank stored port falls back to 18701, just as a missing one does.
     */
    suspend fun downloadApkToCache(activity: Activity): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val prefs = activity.getSharedPreferences("app_settings", Activity.MODE_PRIVATE)
            val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
            require(ip.isNotEmpty()) { "Няма зададен адрес на Мениджъра." }
            val port = prefs.getString("manager_port", "18701")?.trim().orEmpty().ifEmpty { "18701" }
            val request = Request.Builder().url("http://$ip:$port/$APK_PATH").get().apply {
                // The identity headers are added only when stored and non-empty. The device id is
                // trimmed; the token is sent exactly as stored.
                prefs.getString("manager_device_id", "")?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { header("X-Device-Id", it) }
                prefs.getString("device_token", "")?.takeIf { it.isNotEmpty() }
                    ?.let { header("X-Device-Token", it) }
            }.build()
            val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
            // The name is fixed, so each download overwrites the previous APK in cache/updates.
            val file = File(dir, "FastPOS-update.apk")
            http.newCall(request).execute().use { r ->
                check(r.isSuccessful) { "Мениджърът не върна инсталационен файл (HTTP ${r.code})." }
                val body = r.body ?: error("Празен отговор от Мениджъра.")
                // Streams the body straight to disk instead of holding the whole APK in memory.
                file.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
            check(file.length() > 0) { "Празен инсталационен файл." }
            file
        }
    }

    /** false while installs from this app are not allowed (the user must allow them first). */
    fun startInstall(activity: Activity, apk: File): Boolean {
        // From Android O the user must allow this app to install packages; older versions skip the
        // check and go straight to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            return false
        }
        // The authority must match the FileProvider declared for the package, and the cache
        // updates folder must be among its paths, otherwise getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; the new-task flag starts it
            // as its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
        return true
    }
}
