/*
 * Builds and caches the Retrofit services that talk to the manager server, whose host and port
 * come from the app_settings preferences read by init. The everyday service rides one shared
 * OkHttpClient with an 8-second connect and 30-second read and write timeouts. The sync service
 * gets its own client with 120-second read and write, a 15-second connect and a 150-second cap on
 * the whole call. Both clients share one interceptor that stamps app identity headers, adds device
 * credentials on certain paths, and relabels POST and PUT bodies as JSON. init should run before
 * the getters, because a service keeps the base URL current when it is first built.
 */
package com.lanlavo.fastpos.data.network

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Set only by init; while it is null the interceptor sends no device id or token.
     */
    private var appContext: Context? = null

    /** Таймауты: короткий connect, умеренный read. */
    private const val DEFAULT_CONNECT_TIMEOUT_SEC = 8L

    /** Тяжёлые загрузки — дольше ждём ответ. */
    private const val HEAVY_READ_WRITE_TIMEOUT_SEC = 120L

    private const val SYNC_CALL_TIMEOUT_SEC = 150L
    private const val SYNC_CONNECT_TIMEOUT_SEC = 15L

    @Volatile
    private var sharedOkHttp: OkHttpClient? = null
    @Volatile
    private var cachedApiService: MicroinvestApiService? = null
    @Volatile
    private var cachedSyncApiService: MicroinvestApiService? = null
    private val httpClientLock = Any()
    private var baseUrl = "http://192.168.0.77:18701/"

    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val ip = prefs.getString("manager_ip", "192.168.0.77") ?: "192.168.0.77"
        val port = prefs.getString("manager_port", "18701") ?: "18701"
        val newBaseUrl = "http://$ip:$port/"
        // Only a changed host or port drops the cached services and the shared client, so the next
        // getter rebuilds them against the new base URL; an unchanged address keeps the existing
        // instances.
        if (newBaseUrl != baseUrl) {
            baseUrl = newBaseUrl
            cachedApiService = null
            cachedSyncApiService = null
            sharedOkHttp = null
        }
    }

    /** Читающие запросы: короткий connect, без длинного call timeout. */
    private fun buildClient(
        readTimeoutSec: Long = 30L,
        writeTimeoutSec: Long = 30L,
        connectTimeoutSec: Long = DEFAULT_CONNECT_TIMEOUT_SEC,
        callTimeoutSec: Long = 0L
    ): OkHttpClient {
        // Every request from either client passes through here, so identity headers are set the
        // same way for short and heavy calls.
        val fixHeaderInterceptor = Interceptor { chain ->
            val request = chain.request()
            val ctx = appContext
            val path = request.url.encodedPath
            val builder = request.newBuilder()
                .header("X-App-Version-Code", "55")
                .header("X-App-Version-Name", "1.30")
                .header("X-App-Name", "FastPOS")
                .header("X-App-Id", "com.lanlavo.fastpos")

            // Device headers go only to paths starting with /api/proxy/ or /api/mobile-app/, or
            // containing /api/bootstrap/; an empty id or token is left out rather than sent blank.
            if (ctx != null && (path.startsWith("/api/proxy/") || path.startsWith("/api/mobile-app/") || path.contains("/api/bootstrap/"))) {
                val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val token = prefs.getString("device_token", "") ?: ""
                val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
                if (deviceId.isNotEmpty()) builder.header("X-Device-Id", deviceId)
                if (token.isNotEmpty()) builder.header("X-Device-Token", token)
            }

            val req = builder.build()

            if (req.method == "POST" || req.method == "PUT") {
                val originalBody = req.body
                val cleanBody = if (originalBody != null) {
                    // The wrapper streams the original bytes unchanged but reports
                    // application/json whatever type the caller set, and passes through the
                    // original length so Content-Length stays accurate.
                    object : RequestBody() {
                        override fun contentType() = "application/json".toMediaType()

                        override fun writeTo(sink: BufferedSink) {
                            originalBody.writeTo(sink)
                        }

                        override fun contentLength() = originalBody.contentLength()
                    }
                } else {
                    null
                }

                val cleanRequest = req.newBuilder()
                    .method(req.method, cleanBody)
                    .header("Accept", "application/json")
                    .build()

                chain.proceed(cleanRequest)
            } else {
                chain.proceed(req)
            }
        }

        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        val builder = OkHttpClient.Builder()
            .addInterceptor(fixHeaderInterceptor)
            .addInterceptor(logging)
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS)

        // The default of 0 sets no overall call limit, so the short client is bounded only by its
        // connect, read and write timeouts.
        if (callTimeoutSec > 0) {
            builder.callTimeout(callTimeoutSec, TimeUnit.SECONDS)
        }

        return builder.build()
    }

    fun sharedHttpClient(): OkHttpClient {
        // Double-checked locking: the volatile read skips the lock once a client exists, and the
        // second check under the lock stops two threads from each building one.
        return sharedOkHttp ?: synchronized(httpClientLock) {
            sharedOkHttp ?: buildClient().also { sharedOkHttp = it }
        }
    }

    /**
     * Тяжёлые загрузки: отдельный OkHttpClient с длинными таймаутами.
     */
    fun getSyncApiService(): MicroinvestApiService {
        // Locks on the object itself rather than httpClientLock; this service builds its own
        // long-timeout client and never uses the shared one.
        return cachedSyncApiService ?: synchronized(this) {
            cachedSyncApiService ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(
                    buildClient(
                        readTimeoutSec = HEAVY_READ_WRITE_TIMEOUT_SEC,
                        writeTimeoutSec = HEAVY_READ_WRITE_TIMEOUT_SEC,
                        connectTimeoutSec = SYNC_CONNECT_TIMEOUT_SEC,
                        callTimeoutSec = SYNC_CALL_TIMEOUT_SEC
                    )
                )
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MicroinvestApiService::class.java)
                .also { cachedSyncApiService = it }
        }
    }

    /**
     * Returns the same cached instance as getSyncApiService, so both names share one client.
     */
    fun getHeavyApiService(): MicroinvestApiService = getSyncApiService()

    /** The callers read the services as properties; the JVM names keep them apart from the getters. */
    @get:JvmName("apiServiceProperty")
    val apiService: MicroinvestApiService get() = getApiService()

    @get:JvmName("heavyApiServiceProperty")
    val heavyApiService: MicroinvestApiService get() = getHeavyApiService()

    /** Короткие запросы (POS): shared client, connect 8s / read 30s. */
    fun getApiService(): MicroinvestApiService {
        // Going through sharedHttpClient means this service and any other caller of
        // sharedHttpClient use the same client instance.
        return cachedApiService ?: synchronized(this) {
            cachedApiService ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(sharedHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MicroinvestApiService::class.java)
                .also { cachedApiService = it }
        }
    }
}
