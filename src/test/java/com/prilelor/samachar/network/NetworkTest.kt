/*
 * Tests RetrofitClient and its apiService against a MockWebServer. Answers are queued in call
 * order with reply and read back in the same order with take. start sets the base-URL system
 * property and then calls initialize, so it relies on setUp having reset the client first. setUp
 * also empties the BongoCookies preferences; tearDown resets the client again, clears the property
 * and shuts the server down. The tests cover GET and form-encoded paths, the multipart upload,
 * cookie persistence and logging, and that a second initialize keeps the first base URL.
 */
package com.prilelor.samachar.network

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.prilelor.samachar.json
import com.prilelor.samachar.resetRetrofitClient
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()

    /**
     * The default dispatcher hands queued answers out first in, first out, one per request.
     */
    private fun reply(body: String, vararg headers: String) = server.enqueue(json(body, *headers))

    /**
     * The on parameter lets a test aim initialize at a second server.
     */
    private fun start(on: MockWebServer = server) {
        System.setProperty(RetrofitClient.BASE_URL_PROPERTY, on.url("/apishjhji/").toString())
        RetrofitClient.initialize(app)
    }

    /**
     * Waits without a timeout, so a call that never happens stalls the test here.
     */
    private fun take(): RecordedRequest = server.takeRequest()

    @Before fun setUp() {
        resetRetrofitClient()
        // commit writes synchronously, so the stored cookies are gone before the test begins.
        app.getSharedPreferences("BongoCookies", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After fun tearDown() {
        resetRetrofitClient()
        System.clearProperty(RetrofitClient.BASE_URL_PROPERTY)
        server.shutdown()
    }

    @Test fun getCallsHitTheirPathsAndParseNullableFieldsAsNull() = runBlocking {
        start()
        val api = RetrofitClient.apiService
        // The second link has only an id, so its rtmpUrl and rtmpKey must parse to null.
        reply("""[{"id":"7","rtmpUrl":"rtmp://h/live","rtmpKey":"k","date":"d"},{"id":"8"}]""")
        val links = api.getLiveLink()
        assertEquals(listOf("rtmp://h/live", null), links.map { it.rtmpUrl })
        assertEquals(listOf("k", null), links.map { it.rtmpKey })
        reply("""[{"id":"9"}]""")
        assertEquals("9", api.getLiveLinkByType("sports").single().id)
        reply("""{"status":true,"banners":[{"id":"1","title":"T","subtitle":"S","link":"L","image":"I","position":"2"}]}""")
        assertEquals("2", api.getBanners().banners.single().position)
        reply("""{"status":true,"categories":[{"id":3,"name":"Sports"}]}""")
        val categories = api.getCategories()
        assertNull(categories.message)
        assertEquals(3, categories.categories.single().id)
        // The profile omits mobile, which must come back as null rather than fail parsing.
        reply("""{"status":true,"message":"ok","data":{"id":5,"full_name":"Asha","email":"a@x",""" +
            """"stats":{"total_posts":4,"approved_posts":3,"pending_posts":1}}}""")
        val profile = api.getReporterProfile().data!!
        assertEquals("Asha", profile.full_name)
        assertNull(profile.mobile)
        assertEquals(1, profile.stats.pending_posts)
        reply("""{"status":true,"message":"ok","total":1,"posts":[{"id":1,"title":"T","image":"i","status":"Published","publish_date":"p"}]}""")
        val posts = api.getReporterPosts()
        assertEquals(1, posts.total)
        assertNull(posts.posts.single().short_description)

        // Taken in the order the calls above were made; the type argument must appear as a query
        // string.
        val expected = listOf("livelink.php", "livelink.php?type=sports", "get_banners.php",
            "api_get_categories.php", "api_reporter_profile.php", "api_reporter_posts.php")
        for (path in expected) {
            val request = take()
            assertEquals("GET", request.method)
            assertEquals("/apishjhji/$path", request.path)
        }
    }

    @Test fun formPostsSendTheirFields() = runBlocking {
        start()
        reply("""{"id":"12","rtmpUrl":"rtmp://x/live","rtmpKey":"abc"}""")
        // Form fields are URL-encoded: "A & B" must arrive as A%20%26%20B, with the ampersand
        // escaped so it cannot start a new pair.
        val created = RetrofitClient.apiService.createLiveStream("Cup final", "A & B")
        assertEquals("abc", created.rtmpKey)
        assertNull(created.date)
        // A plain, non-JSON body: updateLiveMetaData gives back the raw response, read here with
        // string().
        reply("updated")
        assertEquals("updated", RetrofitClient.apiService.updateLiveMetaData("12", "T", "D").use { it.string() })

        for ((path, body) in listOf(
            "create_livestream.php" to "title=Cup%20final&description=A%20%26%20B",
            "update_livestream.php" to "id=12&title=T&description=D")) {
            val request = take()
            assertEquals("POST", request.method)
            assertEquals("/apishjhji/$path", request.path)
            assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"))
            assertEquals(body, request.body.readUtf8())
        }
    }

    @Test fun addNewsSendsTextPartsAndTheNamedThumbnail() = runBlocking {
        start()
        reply("""{"status":true,"message":"Added","data":{"title":"T","slug":"t"}}""")
        val text = "text/plain".toMediaType()
        // The caller builds the thumbnail part, filename included; the API passes it through
        // unchanged.
        val thumb = MultipartBody.Part.createFormData("thumbnail", "thumb.jpg", "JPEG".toRequestBody("image/jpeg".toMediaType()))
        val added = RetrofitClient.apiService.addNews("T".toRequestBody(text), "3".toRequestBody(text),
            "short".toRequestBody(text), "full".toRequestBody(text), thumb)
        assertEquals("t", added.data!!.slug)
        assertNull(added.data!!.thumbnail)

        val request = take()
        assertEquals("POST", request.method)
        assertEquals("/apishjhji/api_add_news.php", request.path)
        // The boundary is read from the request's Content-Type so the body can be split into
        // parts.
        val boundary = request.getHeader("Content-Type")!!.substringAfter("multipart/form-data; boundary=")
        val parts = mutableListOf<Pair<String, String>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                parts += part.headers["Content-Disposition"]!! to part.body.readUtf8()
            }
        }
        // Part order and headers are fixed: the four text parts without filenames, then the
        // thumbnail with its filename.
        assertEquals(listOf(
            """form-data; name="title"""" to "T",
            """form-data; name="category"""" to "3",
            """form-data; name="short_desc"""" to "short",
            """form-data; name="full_desc"""" to "full",
            """form-data; name="thumbnail"; filename="thumb.jpg"""" to "JPEG"), parts)
    }

    @Test fun cookiesPersistAcrossReinitSkipExpiredClearAndStayOutOfTheLog() = runBlocking {
        val log = mutableListOf<String>()
        // Collects every record published to the java.util.logging logger named after
        // OkHttpClient, so the test can inspect what the client logged.
        val okLogger = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { synchronized(log) { log += record.message } }
            override fun flush() {}
            override fun close() {}
        }
        okLogger.addHandler(handler)
        try {
            start()
            val empty = """{"status":true,"categories":[]}"""
            // Sets two cookies, one already expired by Max-Age=0, so only sid may be sent back.
            reply(empty, "Set-Cookie: sid=s3cr3t", "Set-Cookie: old=gone; Max-Age=0")
            reply(empty)
            RetrofitClient.apiService.getCategories()
            RetrofitClient.apiService.getCategories()
            // The first call has no stored cookie; the second must carry only the surviving one.
            assertNull(take().getHeader("Cookie"))
            assertEquals("sid=s3cr3t", take().getHeader("Cookie"))

            // A fresh client that still sends sid shows the cookie came from persisted storage,
            // not from the discarded client.
            resetRetrofitClient()
            start()
            reply(empty)
            RetrofitClient.apiService.getCategories()
            assertEquals("sid=s3cr3t", take().getHeader("Cookie"))

            // After clearCookies, no Cookie header is sent, even though the server never expired
            // sid.
            RetrofitClient.clearCookies()
            reply(empty)
            RetrofitClient.apiService.getCategories()
            assertNull(take().getHeader("Cookie"))
        } finally {
            okLogger.removeHandler(handler)
        }
        val logged = synchronized(log) { log.joinToString("\n") }
        // The logger is an application interceptor: it sees Set-Cookie but never the Cookie header.
        assertTrue(logged, logged.contains("Set-Cookie: ██") && !logged.contains("s3cr3t"))
    }

    @Test fun apiServiceNeedsInitializeAndASecondInitializeKeepsTheFirstServer() = runBlocking {
        // Until initialize runs, apiService throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { RetrofitClient.apiService }
        start()
        MockWebServer().use { other ->
            start(other)
            reply("[]")
            RetrofitClient.apiService.getLiveLink()
            assertEquals("/apishjhji/livelink.php", take().path)
            assertEquals(0, other.requestCount)
        }
    }
}
