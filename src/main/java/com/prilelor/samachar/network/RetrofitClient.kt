/*
 * Builds one shared Retrofit stack on the first initialize call: a persistent cookie jar, an
 * OkHttp client with body logging and 30-second timeouts, and a Retrofit instance using Gson.
 * apiService then creates ApiService proxies from that stack, and it throws if initialize has not
 * run.
 */
package com.prilelor.samachar.network

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private const val BASE_URL = "https://newsportal.example/apishjhji/"

    /** System property that, when set, points the client at another server (read by initialize). */
    const val BASE_URL_PROPERTY = "samachar.baseUrl"

    private var persistentCookieJar: PersistentCookieJar? = null
    private var retrofit: Retrofit? = null
    private var okHttpClient: OkHttpClient? = null

    /** Must be called before [apiService] */
    fun initialize(context: Context) {
        // Later calls do nothing, so the base URL property is read only once.
        if (persistentCookieJar == null) {
            // Using applicationContext keeps the jar from holding on to an Activity.
            persistentCookieJar = PersistentCookieJar(context.applicationContext)

            val logging = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                // BODY level also logs headers, so cookie headers are masked.
                redactHeader("Cookie")
                redactHeader("Set-Cookie")
            }

            okHttpClient = OkHttpClient.Builder()
                .cookieJar(persistentCookieJar!!)
                .addInterceptor(logging)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            // A samachar.baseUrl system property overrides BASE_URL, and Retrofit requires the URL
            // to end with a slash.
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL)
                .client(okHttpClient!!)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    val apiService: ApiService get() {
        if (retrofit == null) throw IllegalStateException("RetrofitClient not initialized. Call initialize(context) first.")
        // Each access builds a new proxy over the same client.
        return retrofit!!.create(ApiService::class.java)
    }

    /**
     * Does nothing before initialize.
     */
    fun clearCookies() {
        persistentCookieJar?.clearCookies()
    }
}
