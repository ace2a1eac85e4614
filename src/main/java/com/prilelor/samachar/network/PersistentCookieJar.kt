package com.prilelor.samachar.network

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * [CookieJar] implementation that stores cookies in [SharedPreferences].
 */
class PersistentCookieJar(context: Context) : CookieJar {

    /**
     * MODE_PRIVATE keeps the file private to this app.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("BongoCookies", Context.MODE_PRIVATE)

    /**
     * Saves the given list of [Cookie] objects to [SharedPreferences] for the specified [HttpUrl].
     * The cookie's expiry timestamp is also stored.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = sharedPreferences.edit()
        for (cookie in cookies) {
            // Key is "<host>_<cookie name>"
            val urlKey = url.host
            // A cookie with the same host and name overwrites the earlier one, so only the latest
            // value is kept. Example: "newsportal.example_sid".
            val cookieKey = "${urlKey}_${cookie.name}"
            
            // Format: value#_#expiresAt#_#domain#_#path
            val cookieValue = "${cookie.value}#_#${cookie.expiresAt}#_#${cookie.domain}#_#${cookie.path}"
            editor.putString(cookieKey, cookieValue)
        }
        // apply() writes in the background, so a request sent right after this may not see the new
        // cookies on disk yet.
        editor.apply()
    }

    /**
     * Loads (retrieves and prepares) the list of valid cookies associated with the given [HttpUrl].
     * Cookies that have expired are not returned.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies = mutableListOf<Cookie>()
        val urlKey = url.host
        
        val allEntries = sharedPreferences.all
        for ((key, value) in allEntries) {
            if (key.startsWith(urlKey) && value is String) {
                try {
                    val parts = value.split("#_#")
                    if (parts.size >= 4) {
                        // The name is the text after the first "_" in the key.
                        val name = key.substringAfter("_")
                        val cookieValue = parts[0]
                        // An unparsable expiry becomes 0, so that cookie is treated as expired and
                        // skipped.
                        val expiresAt = parts[1].toLongOrNull() ?: 0L
                        val domain = parts[2]
                        val path = parts[3]

                        // Only return cookies that haven't expired yet
                        if (expiresAt > System.currentTimeMillis()) {
                            val cookie = Cookie.Builder()
                                .name(name)
                                .value(cookieValue)
                                .domain(domain)
                                .path(path)
                                .expiresAt(expiresAt)
                                .build()
                            cookies.add(cookie)
                        }
                    }
                } catch (e: Exception) {
                    // A malformed entry is skipped without stopping the other cookies from
                    // loading.
                    e.printStackTrace()
                }
            }
        }
        return cookies
    }

    /** Clears all saved cookies */
    fun clearCookies() {
        // Expired cookies are only skipped on load. They stay stored until this runs or a newer
        // cookie overwrites them.
        sharedPreferences.edit().clear().apply()
    }
}
