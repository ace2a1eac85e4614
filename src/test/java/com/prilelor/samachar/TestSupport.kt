package com.prilelor.samachar

import android.os.Looper
import android.view.SurfaceView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.prilelor.samachar.network.RetrofitClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, for work that other threads post to it. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Plays the device's part: the preview surface of [view] is created. */
fun createSurface(view: SurfaceView) {
    val holder = shadowOf(view).fakeSurfaceHolder
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
}

/** Forgets RetrofitClient's setup, so the next initialize reads the base-URL setting again. */
fun resetRetrofitClient() {
    for (name in listOf("persistentCookieJar", "retrofit", "okHttpClient")) {
        RetrofitClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

/** A server answering each path (after the base path) with its JSON; the app is pointed at it. */
fun startServer(routes: Map<String, MockResponse>): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            routes[request.requestUrl!!.pathSegments.last()] ?: MockResponse().setResponseCode(404)
    }
    server.start()
    resetRetrofitClient()
    System.setProperty(RetrofitClient.BASE_URL_PROPERTY, server.url("/apishjhji/").toString())
    return server
}

fun json(body: String, vararg headers: String) = MockResponse().setBody(body).apply { headers.forEach { addHeader(it) } }

/** Waits for [condition], running the main looper and Compose's clock. */
fun ComposeTestRule.until(condition: () -> Boolean) = waitFor { mainClock.advanceTimeBy(100); condition() }

/** Waits until a node shows [text]. */
fun ComposeTestRule.showing(text: String, substring: Boolean = false) =
    until { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
