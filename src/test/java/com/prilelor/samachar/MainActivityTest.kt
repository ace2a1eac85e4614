/*
 * Robolectric and Compose tests of MainActivity's home, My Posts and the bottom bar, each against
 * a MockWebServer that launch starts with banner and posts responses. The banner response sets a
 * session cookie, which lets the last test check which later requests send it back. showing waits
 * for a text to appear before the test goes on. @After closes the scenario and shuts the server
 * down.
 */
package com.prilelor.samachar

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: MockWebServer

    /**
     * The Set-Cookie header gives a session cookie that the posts request must carry back.
     */
    private val banners = json(
        """{"status":true,"banners":[{"id":"1","title":"Election Desk","subtitle":"Results live","link":"https://example.com/election","image":"","position":"1"}]}""",
        "Set-Cookie: PHPSESSID=abc; Path=/"
    )
    /**
     * Post 2 is Pending with a full description; post 1 has a null one.
     */
    private val twoPosts = json(
        """{"status":true,"message":"OK","total":2,"posts":[
        {"id":2,"title":"Flood warning","short_description":"s","full_description":"River levels rising","image":"","status":"Pending","publish_date":"2026-12-01"},
        {"id":1,"title":"Market opens","short_description":"s","full_description":null,"image":"","status":"Published","publish_date":"2026-11-30"}]}"""
    )

    private fun launch(posts: MockResponse): ActivityScenario<MainActivity> {
        server = startServer(mapOf("get_banners.php" to banners, "api_reporter_posts.php" to posts))
        // Stored so that stop can close it after the test.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }


    private fun openMyPosts() = compose.onNodeWithText("My Posts").performClick()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        server.shutdown()
    }

    @Test
    fun homeShowsBannersThatOpenTheirLinkAndTheBarReachesMyPosts() {
        launch(twoPosts)
        compose.showing("Election Desk")
        compose.onNodeWithText("Results live").assertExists()
        // Tapping the banner starts an ACTION_VIEW activity with the banner's link.
        compose.onNodeWithText("Election Desk").performClick()
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/election"), intent.data)
        compose.onNodeWithText("Live News Broadcast").assertExists()
        compose.onNodeWithText("Live Sports Broadcast").assertExists()
        openMyPosts()
        compose.showing("Flood warning")
        // Home in the bar shows the banners again.
        compose.onNodeWithText("Home").performClick()
        compose.showing("Election Desk")
    }

    @Test
    fun myPostsListsThePostsAndATapShowsOne() {
        launch(twoPosts)
        openMyPosts()
        compose.showing("Flood warning")
        compose.onNodeWithText("Market opens").assertExists()
        compose.onNodeWithText("Published").assertExists()
        // Tapping a post opens its full description and a line of date and status.
        compose.onNodeWithText("Flood warning").performClick()
        compose.onNodeWithText("River levels rising").assertExists()
        compose.onNodeWithText("2026-12-01 · Pending").assertExists()
    }

    @Test
    fun myPostsSaysWhenThereAreNone() {
        launch(json("""{"status":true,"message":"OK","total":0,"posts":[]}"""))
        openMyPosts()
        compose.showing("No posts yet")
    }

    @Test
    fun myPostsShowsTheFailure() {
        launch(MockResponse().setResponseCode(500))
        openMyPosts()
        // Substring match, since the rest of the message depends on the failure.
        compose.showing("Failed to load posts", substring = true)
    }

    @Test
    fun unauthorizedLogsOutToHome() {
        // A false status with Unauthorized logs the reporter out and returns home.
        launch(json("""{"status":false,"message":"Unauthorized","total":0,"posts":[]}"""))
        compose.showing("Election Desk")
        openMyPosts()
        compose.showing("Live News Broadcast")
        // Three requests: banners, posts, and banners once more after the logout.
        compose.until { server.requestCount == 3 }
        val requests = List(3) { server.takeRequest() }
        // The posts request carries the cookie set by the banner response.
        assertEquals("PHPSESSID=abc", requests[1].getHeader("Cookie"))
        // Home loads its banners again with the cookies cleared.
        assertEquals("get_banners.php", requests[2].requestUrl!!.pathSegments.last())
        assertNull(requests[2].getHeader("Cookie"))
    }
}
