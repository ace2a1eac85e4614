package com.prilelor.samachar

import android.Manifest
import android.app.Application
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pedro.library.rtmp.RtmpCamera1
import com.pedro.library.view.OpenGlView
import java.net.InetAddress
import java.net.ServerSocket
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveStreamScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: MockWebServer
    private val rtmp = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    private val keys = json("""[{"id":"1","rtmpUrl":"rtmp://127.0.0.1:${rtmp.localPort}/live","rtmpKey":"k1"}]""")
    private lateinit var activity: MainActivity

    private fun open(entry: String, links: MockResponse = keys, grant: Boolean = true) {
        if (grant) shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        server = startServer(mapOf("get_banners.php" to json("""{"status":true,"banners":[]}"""), "livelink.php" to links))
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText(entry).performClick()
    }

    private fun cameras(view: View = activity.window.decorView): List<OpenGlView> = when (view) {
        is OpenGlView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cameras(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Drives both the main looper, which the camera's state changes post to, and Compose's clock. */
    private fun until(condition: () -> Boolean) = waitFor { compose.mainClock.advanceTimeBy(100); condition() }

    /** Plays the device: the preview surfaces appear and the cameras start. */
    private fun camerasReady() {
        val views = cameras()
        views.forEach(::createSurface)
        until { views.all { it.camera?.isOnPreview == true } }
        repeat(3) { until { true } }
    }

    private fun button(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())

    private fun goLive(): RtmpCamera1 {
        button("LIVE").performClick()
        rtmp.accept().close()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("STOP") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        return cameras().mapNotNull { it.camera }.single { it.isStreaming }
    }

    private fun toast() = compose.runOnIdle { ShadowToast.getTextOfLatestToast() }

    @After
    fun stop() {
        server.shutdown()
        rtmp.close()
    }

    @Test
    fun newsBroadcastGoesLiveToTheKeysUrlWithTheOverlayAndStops() {
        open("Live News Broadcast")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, compose.runOnIdle { activity.requestedOrientation })
        compose.onNodeWithText("Breaking News Title (Optional)").performTextInput("Flood alert")
        compose.onNodeWithText("Breaking News Content (Optional)").performTextInput("River crosses danger mark")
        button("START BROADCASTING").performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, compose.runOnIdle { activity.requestedOrientation })
        camerasReady()
        val camera = goLive()
        assertEquals("rtmp://127.0.0.1:${rtmp.localPort}/live/k1", camera.streamUrl)
        assertEquals(listOf(1280, 720, 30, 5_000_000, 2, 90), camera.videoSettings)
        assertEquals(listOf(128_000, 320_000, true), camera.audioSettings)
        compose.onNodeWithText("00:00").assertExists()
        compose.waitUntil(10_000) { camera.filter?.image != null }
        assertEquals(1280, camera.filter!!.image!!.width)

        compose.onNodeWithContentDescription("Mute").performClick()
        assertEquals("Mic muted", toast())
        assertTrue(camera.isAudioMuted)
        compose.onNodeWithContentDescription("Flash").performClick()
        assertEquals("Flash ON", toast())
        assertTrue(camera.isLanternEnabled)
        compose.onNodeWithContentDescription("Switch camera").performClick()
        assertEquals("Switching camera", toast())

        button("STOP").performClick()
        assertEquals("Stream Stopped", toast())
        assertFalse(camera.isStreaming)
        button("LIVE").assertExists()
    }
}
