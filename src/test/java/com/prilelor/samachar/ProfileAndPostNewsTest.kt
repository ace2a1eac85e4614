/*
 * Drives MainActivity under Robolectric against a MockWebServer and checks two things end to end:
 * the reporter's profile screen and the post-news form. Each test builds its own server through
 * startServer, which answers by the last path segment with canned JSON and returns 404 for
 * anything else, and then steers the Compose UI by text and content description. For the form
 * tests, openForm must run before fillAndSubmit. openForm supplies the add-news answer the test
 * wants and opens the form from My Posts; fillAndSubmit completes the fields, answers the image
 * pick through Robolectric's shadow activity and submits. Afterwards the recorded requests are
 * drained, and parts decodes the submission's multipart body.
 */
package com.prilelor.samachar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileAndPostNewsTest {
    /**
     * An empty compose rule launches no activity itself, so each test launches MainActivity
     * through ActivityScenario, and the rule finds whatever Compose hierarchy is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: MockWebServer
    /**
     * Both route maps here reuse this empty banner list for get_banners.php.
     */
    private val banners = json("""{"status":true,"banners":[]}""")
    /**
     * JUnit creates a new instance for each test, so each test gets its own four-byte temp file,
     * deleted at JVM exit. Its name is what the form must show after the pick, and its bytes are
     * what the upload must carry.
     */
    private val picture = File.createTempFile("flood", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, -1)); deleteOnExit() }

    /**
     * Lets stop() close whichever scenario a test launched; it stays null if none was launched.
     */
    private var launched: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        launched?.close()
        server.shutdown()
    }


    /** Opens the form from My Posts; add_news.php answers [addNews]. */
    private fun openForm(addNews: MockResponse): ActivityScenario<MainActivity> {
        // Routes supply a posts list with one pending post and two categories (ids 3 and 5), plus
        // the caller's add-news answer. All other paths get a 404.
        server = startServer(mapOf(
            "get_banners.php" to banners,
            "api_reporter_posts.php" to json("""{"status":true,"message":"OK","total":1,"posts":[{"id":9,"title":"Dam gates opened","image":"","status":"Pending","publish_date":"2026-12-02"}]}"""),
            "api_get_categories.php" to json("""{"status":true,"message":null,"categories":[{"id":3,"name":"Politics"},{"id":5,"name":"Weather"}]}"""),
            "api_add_news.php" to addNews
        ))
        // The server and the base-URL property must be in place before launch, since
        // RetrofitClient is set up from that property when it initializes.
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { launched = it }
        compose.onNodeWithText("My Posts").performClick()
        // Waiting for the post's card confirms the list answer arrived before the form is opened.
        compose.showing("Dam gates opened")
        compose.onNodeWithContentDescription("Post News Now").performClick()
        // The category choices come from api_get_categories.php, so "Weather" appearing means the
        // categories have loaded.
        compose.showing("Weather")
        return scenario
    }

    /** Fills the form, picks [picture] and submits. */
    private fun fillAndSubmit(scenario: ActivityScenario<MainActivity>) {
        // Choosing Weather should send category id 5, which the success test asserts.
        compose.onNodeWithText("Weather").performClick()
        compose.onNodeWithText("Title").performTextInput("Dam gates opened")
        compose.onNodeWithText("Short description").performTextInput("Gates opened at noon")
        compose.onNodeWithText("Full description").performTextInput("All six gates were opened.")
        // Robolectric records the picker's start-for-result instead of launching anything, so the
        // test checks that intent itself and replies in the picker's place.
        compose.onNodeWithText("Pick thumbnail").performClick()
        scenario.onActivity {
            val request = shadowOf(it).peekNextStartedActivityForResult()
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            assertEquals("image/*", request.intent.type)
            // Delivers RESULT_OK with the temp file's URI, as a real picker would.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // The form must show the picked file's name, which is "flood" plus random digits and
        // ".jpg" from createTempFile.
        compose.onNodeWithText(picture.name).assertExists()
        compose.onNodeWithText("Submit News").performClick()
    }

    /** The multipart parts by name: filename and bytes. */
    private fun parts(request: RecordedRequest): Map<String?, Pair<String?, ByteArray>> {
        // Rewraps the recorded body with the request's Content-Type so MultipartReader can take
        // the boundary from it. This consumes the recorded body, so parts can read a given request
        // only once.
        val body = request.body.readByteArray().toResponseBody(request.getHeader("Content-Type")!!.toMediaType())
        return MultipartReader(body).use { reader ->
            generateSequence { reader.nextPart() }.associate { part ->
                val disposition = part.headers["Content-Disposition"]!!
                // The leading space keeps " name=" from matching inside "filename=". For
                // form-data; name="thumbnail"; filename="x.jpg", attr("name") gives thumbnail and
                // attr("filename") gives x.jpg; text parts have no filename, so theirs is null.
                fun attr(name: String) = Regex(" $name=\"(.*?)\"").find(disposition)?.groupValues?.get(1)
                // associate keeps the last part when two share a name.
                attr("name") to (attr("filename") to part.body.readByteArray())
            }
        }
    }

    @Test
    fun profileShowsTheReportersDetailsAndCounts() {
        // Only banners and profile are routed; the profile has total 12, approved 9, pending 3,
        // and a null mobile and photo.
        server = startServer(mapOf("get_banners.php" to banners, "api_reporter_profile.php" to json(
            """{"status":true,"message":"OK","data":{"id":7,"full_name":"Priya Verma","email":"priya@example.com",
            "mobile":null,"address":"Lucknow","photo_url":null,"joined":"2023-04-12","account_status":"Active",
            "stats":{"total_posts":12,"approved_posts":9,"pending_posts":3}}}"""
        )))
        launched = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Profile").performClick()
        compose.showing("Priya Verma")
        compose.onNodeWithText("priya@example.com").assertExists()
        compose.onNodeWithText("Total Posts").assertExists()
        // "12" is total_posts; any node with exactly that text satisfies this check.
        compose.onNodeWithText("12").assertExists()
    }

    @Test
    fun aPostIsSentWithItsPartsAndTheAppReturnsToMyPosts() {
        fillAndSubmit(openForm(json(
            """{"status":true,"message":"News submitted successfully","data":{"title":"Dam gates opened","slug":"dam-gates-opened","thumbnail":null}}"""
        )))
        // Back on My Posts (its button), the list loaded again (the card).
        compose.until {
            // Both conditions must hold: the form has closed (the My Posts button is back) and the
            // list has reloaded (the card is shown).
            compose.onAllNodesWithContentDescription("Post News Now").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("Dam gates opened").fetchSemanticsNodes().isNotEmpty()
        }
        // The toast shows the server's message field verbatim.
        assertEquals("News submitted successfully", ShadowToast.getTextOfLatestToast())
        // takeRequest with a zero timeout returns null once the queue is empty, which ends the
        // sequence, so this drains every recorded request in arrival order.
        val requests = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()
        // Two list loads are expected: one when My Posts first opens and one after the successful
        // submit.
        assertEquals(2, requests.count { it.path!!.endsWith("api_reporter_posts.php") })
        val parts = parts(requests.single { it.path!!.endsWith("api_add_news.php") })
        assertEquals("Dam gates opened", parts["title"]!!.second.decodeToString())
        // "5" is Weather's id in the categories answer, not the category's name.
        assertEquals("5", parts["category"]!!.second.decodeToString())
        assertEquals("Gates opened at noon", parts["short_desc"]!!.second.decodeToString())
        assertEquals("All six gates were opened.", parts["full_desc"]!!.second.decodeToString())
        // In each entry, first is the filename and second is the part's bytes.
        assertEquals(picture.name, parts["thumbnail"]!!.first)
        assertArrayEquals(picture.readBytes(), parts["thumbnail"]!!.second)
    }

    @Test
    fun aRefusedPostKeepsTheFormAndSaysWhy() {
        fillAndSubmit(openForm(json("""{"status":false,"message":"Invalid category","data":null}""")))
        // With status false, the server's message is what the user sees.
        compose.showing("Invalid category")
        // The refusal must leave the typed title, the picked file and an enabled Submit button, so
        // the user can retry without refilling.
        compose.onNodeWithText("Dam gates opened").assertExists()
        compose.onNodeWithText(picture.name).assertExists()
        compose.onNodeWithText("Submit News").assertIsEnabled()
    }
}
