/*
 * Robolectric tests of LiveActivity, the view-based streaming screen, driven by clicks on its
 * widgets. Results are checked through toasts, dialogs, view state and the activity's private
 * rtmpCamera1, which is read by reflection. start builds the activity with or without camera and
 * microphone grants. The streaming tests open a loopback ServerSocket for the camera to connect
 * to, and waitFor polls until asynchronous results show.
 */
package com.prilelor.samachar

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpCamera1
import com.pedro.library.view.OpenGlView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    /**
     * Granting through the application shadow before building means the activity finds the
     * permissions already held; grant = false leaves them missing so it has to ask. setup() moves
     * the activity through create, start and resume.
     */
    private fun start(grant: Boolean = true): LiveActivity {
        if (grant) {
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }
        return Robolectric.buildActivity(LiveActivity::class.java).setup().get()
    }

    /**
     * Reads the private field by reflection on each call, so every assertion sees the camera the
     * activity holds at that moment.
     */
    private fun camera(activity: LiveActivity) =
        LiveActivity::class.java.getDeclaredField("rtmpCamera1").apply { isAccessible = true }.get(activity) as RtmpCamera1

    @Test
    fun streamsToTheTrimmedUrlThenStopsAfterConfirmation() {
        val activity = start()
        // Gives the OpenGlView a surface; the next line checks that the preview runs before any
        // stream starts.
        createSurface(activity.findViewById<OpenGlView>(R.id.surfaceView))
        assertTrue(camera(activity).isOnPreview)
        // Port 0 takes any free port, a backlog of 1 is enough for the one connection, and use
        // closes the socket when the block ends.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val url = activity.findViewById<EditText>(R.id.etRtmpUrl)
            val button = activity.findViewById<Button>(R.id.btnStartStop)
            val badge = activity.findViewById<TextView>(R.id.tvLiveBadge)
            // The spaces around the URL check that it is trimmed: the camera must receive it
            // without them.
            url.setText("  rtmp://127.0.0.1:${server.localPort}/live/key  ")
            button.performClick()
            // accept blocks until the camera's connection arrives and throws a
            // SocketTimeoutException after 5000 ms.
            server.soTimeout = 5000
            server.accept().close()
            waitFor { badge.visibility == View.VISIBLE }
            assertEquals("rtmp://127.0.0.1:${server.localPort}/live/key", camera(activity).streamUrl)
            assertEquals(listOf(1280, 720, 30, 2500000, 2, 0), camera(activity).videoSettings)
            assertEquals("Stop Live", button.text.toString())
            assertFalse(url.isEnabled)

            // A click while live opens a confirmation dialog instead of stopping at once.
            button.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("End Live Stream", shadowOf(dialog).title)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Stopping is asynchronous, so the test waits for the button label before checking the
            // camera and the views.
            waitFor { button.text.toString() == "Start Stream" }
            assertFalse(camera(activity).isStreaming)
            assertEquals(View.GONE, badge.visibility)
            assertTrue(url.isEnabled)
        }
    }

    @Test
    fun emptyUrlIsRefused() {
        val activity = start()
        activity.findViewById<Button>(R.id.btnStartStop).performClick()
        assertEquals("Rtmp URL cannot be empty", ShadowToast.getTextOfLatestToast())
        assertFalse(camera(activity).isStreaming)
    }

    @Test
    fun refusedConnectionToastsAndResets() {
        val activity = start()
        // The socket is closed at once, so nothing listens on the port and the camera's connection
        // is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        activity.findViewById<EditText>(R.id.etRtmpUrl).setText("rtmp://127.0.0.1:$port/live/key")
        val button = activity.findViewById<Button>(R.id.btnStartStop)
        button.performClick()
        // Only the prefix is checked, since the text after it comes from the failure.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Connection Failed: ") == true }
        assertFalse(camera(activity).isStreaming)
        assertEquals("Start Stream", button.text.toString())
        assertTrue(activity.findViewById<EditText>(R.id.etRtmpUrl).isEnabled)
    }

    @Test
    fun onlyOtherThreadsCrashesShowTheErrorAndTheHandlerIsGivenBackAtDestroy() {
        val crashes = mutableListOf<Throwable>()
        // Installed before the activity is built, so this recording handler is the default that
        // the activity finds and must later restore.
        val previous = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        val controller = Robolectric.buildActivity(LiveActivity::class.java).setup()
        val crash = RuntimeException("main")
        // A crash reported for the main looper's thread is passed on unchanged to the previous
        // handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, crash)
        assertEquals(listOf(crash), crashes)
        // A crash on any other thread is answered with an Error dialog; the wait allows for it
        // appearing later.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread(), RuntimeException("worker"))
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        controller.pause().stop().destroy()
        // assertSame requires the very instance installed above, not a wrapper around it.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun deniedPermissionsCloseTheScreen() {
        val activity = start(grant = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Permissions required for streaming", ShadowToast.getTextOfLatestToast())
        // isFinishing shows the activity has been asked to finish.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun flashButtonFollowsTheLanternAndSwitchTurnsTheCamera() {
        val activity = start()
        val flash = activity.findViewById<Button>(R.id.btnFlash)
        flash.performClick()
        assertTrue(camera(activity).isLanternEnabled)
        // The label names the next action: Flash Off while the lantern is on.
        assertEquals("Flash Off", flash.text.toString())
        flash.performClick()
        assertFalse(camera(activity).isLanternEnabled)
        assertEquals("Flash On", flash.text.toString())
        activity.findViewById<Button>(R.id.btnSwitchCamera).performClick()
        // One click on the switch button leaves the camera facing front.
        assertEquals(CameraHelper.Facing.FRONT, camera(activity).facing)
    }
}
