/*
 * Robolectric and Compose tests of the news and sports live screens, reached by clicking an entry
 * on MainActivity's home. open grants permissions, starts a MockWebServer that answers the banner
 * and livelink requests, relaunches the activity and clicks the entry. camerasReady then gives
 * both OpenGlViews a surface and waits for their previews. goLive clicks LIVE, accepts the
 * camera's connection on the shared loopback socket and returns the one camera that streams. Tests
 * call these in that order before checking settings, overlay frames, key errors, refused
 * connections and permission requests.
 */
package com.prilelor.samachar

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pedro.library.rtmp.RtmpCamera1
import com.pedro.library.view.OpenGlView
import com.prilelor.samachar.ui.components.createOverlayBitmap
import com.prilelor.samachar.ui.components.initCamera
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The qualifier fixes the screen size, so every test lays out, and measures the ticker position,
 * on the same screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveStreamScreenTest {
    /**
     * An empty rule, since ActivityScenario launches the activity and the rule only finds and
     * drives its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Nullable so that open, called more than once in one test, can shut down the server it
     * replaces.
     */
    private var server: MockWebServer? = null
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own socket; a backlog of 5
     * queues several connection attempts and the 5 s timeout bounds each accept in goLive.
     */
    private val rtmp = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    /**
     * One key whose URL points at that socket; the stream URL is expected to be that URL, a slash
     * and the key k1.
     */
    private val keys = json("""[{"id":"1","rtmpUrl":"rtmp://127.0.0.1:${rtmp.localPort}/live","rtmpKey":"k1"}]""")
    private lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The old scenario is closed before the launch so that only one MainActivity runs and activity
     * refers to the new one.
     */
    private fun open(entry: String, links: MockResponse = keys, grant: Boolean = true) {
        if (grant) shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        server?.shutdown()
        server = startServer(mapOf("get_banners.php" to json("""{"status":true,"banners":[]}"""), "livelink.php" to links))
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText(entry).performClick()
    }

    /**
     * Walks the view tree depth first, collecting each OpenGlView at any depth.
     */
    private fun cameras(view: View = activity.window.decorView): List<OpenGlView> = when (view) {
        is OpenGlView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cameras(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Plays the device: the preview surfaces appear and the cameras start. */
    private fun camerasReady() {
        // Waits for the two OpenGlViews the screen shows before giving them surfaces.
        compose.until { cameras().size == 2 }
        val views = cameras()
        views.forEach(::createSurface)
        // Then waits until the camera of each view reports a running preview.
        compose.until { views.all { it.camera?.isOnPreview == true } }
        repeat(3) { compose.until { true } }
    }

    /**
     * Requiring a click action keeps plain text with the same words from matching.
     */
    private fun button(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())

    private fun goLive(): RtmpCamera1 {
        button("LIVE").performClick()
        // Blocks until the camera connects, or throws after the 5 s socket timeout.
        rtmp.accept().close()
        compose.until { compose.onAllNodes(hasText("STOP") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // single fails unless exactly one camera streams, so the other view must stay idle.
        return cameras().mapNotNull { it.camera }.single { it.isStreaming }
    }

    /**
     * Reads the latest toast only after Compose is idle, so a toast posted by a click is seen.
     */
    private fun toast() = compose.runOnIdle { ShadowToast.getTextOfLatestToast() }

    @After
    fun stop() {
        scenario?.close()
        server?.shutdown()
        rtmp.close()
    }

    @Test
    @Config(instrumentedPackages = ["com.prilelor.samachar.ui.components"]) // its clock follows Robolectric's
    fun newsBroadcastGoesLiveToTheKeysUrlWithTheOverlayAndStops() {
        open("Live News Broadcast")
        // The screen opens in portrait; the start button turns it to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, compose.runOnIdle { activity.requestedOrientation })
        compose.onNodeWithText("Breaking News Title (Optional)").performTextInput("Flood alert")
        compose.onNodeWithText("Breaking News Content (Optional)").performTextInput("River crosses danger mark")
        button("START BROADCASTING").performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, compose.runOnIdle { activity.requestedOrientation })
        camerasReady()
        val camera = goLive()
        assertEquals("rtmp://127.0.0.1:${rtmp.localPort}/live/k1", camera.streamUrl)
        // Landscape, so no rotation; a sample rate that a microphone takes.
        assertEquals(listOf(1280, 720, 30, 5_000_000, 2, 0), camera.videoSettings)
        assertEquals(listOf(128_000, 32_000, true), camera.audioSettings)
        compose.onNodeWithText("00:00").assertExists()
        // 3725 s is 1 h 2 min 5 s, so the timer must read 01:02:05.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3725))
        compose.until { compose.onAllNodesWithText("01:02:05").fetchSemanticsNodes().isNotEmpty() }
        // The overlay image is attached asynchronously; its 1280 px width matches the first video
        // setting.
        compose.until { camera.filter?.image != null }
        assertEquals(1280, camera.filter!!.image!!.width)
        // The preview's ticker text stays within reach of the screen while it scrolls.
        val ticker = compose.onNodeWithText("River crosses danger mark").fetchSemanticsNode().positionInRoot.x
        val width = compose.onRoot().fetchSemanticsNode().boundsInRoot.width
        assertTrue("ticker at $ticker", ticker > -width && ticker < width)

        // Each control answers with a toast and changes the streaming camera.
        compose.onNodeWithContentDescription("Mute").performClick()
        assertEquals("Mic muted", toast())
        assertTrue(camera.isAudioMuted)
        compose.onNodeWithContentDescription("Flash").performClick()
        assertEquals("Flash ON", toast())
        assertTrue(camera.isLanternEnabled)
        compose.onNodeWithContentDescription("Switch camera").performClick()
        assertEquals("Switching camera", toast())

        // Stopping keeps the screen and brings LIVE back; Back then returns home and restores
        // portrait.
        button("STOP").performClick()
        assertEquals("Stream Stopped", toast())
        assertFalse(camera.isStreaming)
        button("LIVE").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.until { compose.onAllNodesWithText("Live News Broadcast").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun sportsBroadcastSkipsTheNewsStepWithItsOwnSettingsAndLabel() {
        open("Live Sports Broadcast")
        // There is no news form: the sports entry goes to landscape directly.
        compose.onNodeWithText("START BROADCASTING").assertDoesNotExist()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, compose.runOnIdle { activity.requestedOrientation })
        camerasReady()
        val camera = goLive()
        // Only the fourth value differs from the news broadcast.
        assertEquals(listOf(1280, 720, 30, 3_000_000, 2, 0), camera.videoSettings)
        assertEquals(listOf(128_000, 32_000, true), camera.audioSettings)
        // The LIVE VIDEO label shows twice while streaming, and the sports screen has no timer.
        compose.onAllNodesWithText("LIVE VIDEO").assertCountEquals(2)
        compose.onNodeWithText("00:00").assertDoesNotExist()
    }

    @Test
    fun keyErrorsAreShown() {
        // Pairs each response (an empty list, a key without rtmpKey, an HTTP 500) with the toast
        // it must produce.
        val cases = mapOf(
            json("[]") to "No stream configuration found",
            json("""[{"id":"1","rtmpUrl":"rtmp://127.0.0.1/live"}]""") to "Invalid stream configuration",
            MockResponse().setResponseCode(500) to "Failed to load stream: HTTP 500 Server Error"
        )
        for ((links, error) in cases) {
            // Each pass reopens the screen, so open swaps in a server with that single response.
            open("Live Sports Broadcast", links)
            compose.until { toast() == error }
        }
    }

    @Test
    fun refusedConnectionEndsTheBroadcastEachTime() {
        // The port is freed at once, so the connection is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        open("Live Sports Broadcast", json("""[{"id":"1","rtmpUrl":"rtmp://127.0.0.1:$port/live","rtmpKey":"k1"}]"""))
        camerasReady()
        // Two rounds show that after a failure the LIVE button works again and fails the same way.
        repeat(2) {
            button("LIVE").performClick()
            compose.until { compose.onAllNodes(hasText("LIVE") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(toast(), toast().startsWith("Connection failed: "))
            // One LIVE VIDEO label, against the two seen while streaming in the sports test.
            compose.onAllNodesWithText("LIVE VIDEO").assertCountEquals(1)
        }
    }

    @Test
    fun cameraIsNotReportedReadyBeforeItExists() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val ready = mutableStateOf(false)
        runBlocking {
            // Called directly with fresh states and a view that has no surface.
            initCamera(
                OpenGlView(context), context, mutableStateOf(true), mutableStateOf(false), mutableStateOf(null),
                mutableStateOf(false), mutableStateOf(0), mutableStateOf(null), mutableStateOf(false), mutableStateOf(0L),
                ready, mutableStateOf(null), mutableStateOf(0), mutableStateOf(0)
            )
        }
        // ready must still be false when initCamera returns.
        assertFalse(ready.value)
    }

    @Test
    fun liveBeforeTheCameraIsReadyAsksToWait() {
        open("Live Sports Broadcast")
        button("LIVE").performClick()
        // Without camerasReady the click comes too early and gets only this toast.
        assertEquals("Please wait for the camera preview to fully start.", toast())
        assertTrue(cameras().none { it.camera?.isStreaming == true })
    }

    @Test
    fun firstVisitAsksForCameraAndMicrophoneAndGrantAsksAgain() {
        open("Live Sports Broadcast", grant = false)
        for (grant in listOf(false, true)) {
            // The first pass answers the request made on opening; the second answers the one made
            // by the Grant button.
            val request = compose.runOnIdle { shadowOf(activity).lastRequestedPermission }
            assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Granted in the shadow as well, so later permission checks see the grant.
            if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            // Answered as the system answers a request, so a next one can be made.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result, result)))
            // A denial keeps the permission screen in place of one of the two camera views; its button asks again.
            compose.until {
                val asking = compose.onAllNodesWithText("Camera and microphone permission required").fetchSemanticsNodes().size
                asking == (if (grant) 0 else 1) && cameras().size == 2 - asking
            }
            // Only after the denial; the click makes the second request, which the loop answers
            // next.
            if (!grant) button("Grant").performClick()
        }
        // Ends with both previews running.
        camerasReady()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun overlayFramesFollowTheSizeTheTypeAndTheText() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The defaults give a 1280 by 720 news frame with no scroll.
        fun frame(title: String, content: String, scrollX: Int = 0, width: Int = 1280, height: Int = 720, type: String = "news") =
            createOverlayBitmap(context, title, content, scrollX, width, height, type)
        // Expected ticker pixel colour as an ARGB int.
        val red = 0xFFD91F1F.toInt()
        val news = frame("Flood alert", "River crosses danger mark")
        // The landscape ticker is 64 px high, the portrait one 52 px; sports has none.
        assertEquals(red, news.getPixel(1279, 720 - 60))
        // In portrait the 52 px ticker spans rows 1228 to 1279, so row 1220 lies above it and is
        // transparent while row 1240 is inside it; in landscape the 64 px ticker spans rows 656 to
        // 719, which holds row 660.
        assertEquals(0, frame("Flood alert", "", width = 720, height = 1280).getPixel(719, 1280 - 60))
        assertEquals(red, frame("Flood alert", "", width = 720, height = 1280).getPixel(719, 1280 - 40))
        // A sports frame leaves the bottom band transparent.
        assertEquals(0, frame("Flood alert", "River", type = "sports").getPixel(1279, 720 - 30))
        // The title and the content are drawn; the dot blinks with scrollX.
        assertFalse(news.sameAs(frame("", "River crosses danger mark")))
        assertFalse(news.sameAs(frame("Flood alert", "")))
        // The dot pixel is white at scrollX 0 and not white at 15.
        assertEquals(Color.WHITE, news.getPixel(33, 40))
        assertFalse(frame("Flood alert", "River crosses danger mark", scrollX = 15).getPixel(33, 40) == Color.WHITE)
    }
}
