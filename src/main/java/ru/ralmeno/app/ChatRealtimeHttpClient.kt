/*
 * Shares one lazily built OkHttp client that pings every 25 seconds. evictAll drops pooled
 * connections and ignores any failure.
 */
package ru.ralmeno.app

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object ChatRealtimeHttpClient {
    val instance: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun evictAll() {
        runCatching { instance.connectionPool.evictAll() }
    }
}
