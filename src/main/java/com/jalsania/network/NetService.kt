/*
 * Holds one shared OkHttpClient and one Retrofit per module tag, all behind the object's lock.
 * initCookieJar swaps in a client with an in-memory cookie store. initNetService builds a module's
 * Retrofit from the current client, with a Gson converter and an RxJava2 adapter, and
 * createNetService makes service instances from it. Each Retrofit keeps the client it was built
 * with, so initCookieJar must run before initNetService for that module's requests to carry
 * cookies.
 */
package com.jalsania.network

import android.content.Context
import io.reactivex.schedulers.Schedulers
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit per module tag. initNetService replaces a module's Retrofit, so services made
 * afterwards use the new base URL.
 */
object NetService {
    private const val DEFAULT_MODULE = "default"

    private var client = OkHttpClient()
    private var cookieJar: MemoryCookieJar? = null
    private val retrofits = HashMap<String, Retrofit>()

    @Synchronized
    fun initCookieJar(context: Context) {
        // Only the first call installs a jar; later calls keep the same jar and client.
        if (cookieJar == null) {
            val jar = MemoryCookieJar()
            cookieJar = jar
            client = client.newBuilder().cookieJar(jar).build()
        }
    }

    @Synchronized
    fun initNetService(context: Context, baseUrl: String, moduleTag: String = DEFAULT_MODULE) {
        // Every call made through this Retrofit is subscribed on the io scheduler, so requests do
        // not run on the subscribing thread.
        retrofits[moduleTag] = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
    }

    @Synchronized
    fun <T> createNetService(service: Class<T>, moduleTag: String = DEFAULT_MODULE): T {
        val retrofit = retrofits[moduleTag]
            ?: throw IllegalStateException("initNetService was not called for module $moduleTag")
        return retrofit.create(service)
    }

    /** Keeps cookies for the life of the process, replacing those of the same name, domain and path. */
    private class MemoryCookieJar : CookieJar {
        private val cookies = ArrayList<Cookie>()

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            for (cookie in cookies) {
                // A new sid for domain a.com and path / replaces the old one there but not an sid
                // stored for path /api.
                this.cookies.removeAll {
                    it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
                }
                this.cookies.add(cookie)
            }
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            // Expired cookies are purged on each load, then matches checks domain, path and the
            // secure flag against the request URL.
            cookies.removeAll { it.expiresAt < now }
            return cookies.filter { it.matches(url) }
        }
    }
}
