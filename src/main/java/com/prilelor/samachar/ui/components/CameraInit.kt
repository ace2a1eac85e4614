/*
 * Creates or revives an RtmpCamera1 preview on the back camera and reports each outcome through
 * the Compose MutableState holders passed in. With permission granted and either an existing
 * camera or a surface that is not ready, it only checks or restarts the preview and returns.
 * Otherwise, with permission, it builds a ConnectChecker whose callbacks copy connection events
 * into the streaming, error, viewer and bitrate states, creates the camera with it, and starts the
 * preview at the supported back-camera size nearest 1280x720. Failures go to cameraError with
 * cameraReady false, while coroutine cancellation is passed on.
 */
package com.prilelor.samachar.ui.components

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpCamera1
import com.pedro.library.view.OpenGlView
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import kotlin.math.abs

suspend fun initCamera(
    openGlView: OpenGlView,
    context: Context,
    hasCameraPermission: MutableState<Boolean>,
    isSurfaceReady: MutableState<Boolean>,
    rtmpCamera1: MutableState<RtmpCamera1?>,
    isStreaming: MutableState<Boolean>,
    viewerCount: MutableState<Int>,
    streamError: MutableState<String?>,
    isPrepared: MutableState<Boolean>,
    currentBitrate: MutableState<Long>,
    cameraReady: MutableState<Boolean>,
    cameraError: MutableState<String?>,
    cameraWidth: MutableState<Int>,
    cameraHeight: MutableState<Int>
) {
    Log.d("LiveStream", "===== Camera Init LaunchedEffect Triggered =====")
    Log.d("LiveStream", "Camera Permission: ${hasCameraPermission.value}")
    Log.d("LiveStream", "Surface Ready: ${isSurfaceReady.value}")
    Log.d("LiveStream", "rtmpCamera1 null: ${rtmpCamera1.value == null}")

    // No new camera is created in this branch. When rtmpCamera1 is null and the surface is not
    // ready, neither inner branch runs, so the call returns with no state change and a later call,
    // made once the surface is ready, does the creation.
    if (hasCameraPermission.value && (rtmpCamera1.value != null || !isSurfaceReady.value)) {
        Log.d("LiveStream", "Camera object exists. Checking preview status...")
        // The comparison with false holds only for a non-null camera, so a null camera never
        // enters this restart.
        if (rtmpCamera1.value?.isOnPreview == false) {
            Log.w("LiveStream", "⚠️ Camera object exists but preview is OFF. Restarting preview...")
            try {
                val supportedResolutions = rtmpCamera1.value?.resolutionsBack ?: emptyList()
                Log.d("LiveStream", "Supported Resolutions (Retry): ${supportedResolutions.joinToString { "${it.width}x${it.height}" }}")

                var selectedWidth = 1280
                var selectedHeight = 720
                // Picks the size with the smallest summed width and height distance to 1280x720.
                // For example, from 1920x1080 (640+360=1000) and 1280x960 (0+240=240) it picks
                // 1280x960. An empty list yields null, and the 1280x720 defaults stay.
                val currentBest = supportedResolutions.minByOrNull {
                    abs(it.width - 1280) + abs(it.height - 720)
                }

                if (currentBest != null) {
                    selectedWidth = currentBest.width
                    selectedHeight = currentBest.height
                }

                // Unlike the first start, this restart passes no frame rate and leaves any earlier
                // cameraError in place.
                rtmpCamera1.value?.startPreview(
                    CameraHelper.Facing.BACK,
                    selectedWidth,
                    selectedHeight
                )
                cameraReady.value = true
                cameraWidth.value = selectedWidth
                cameraHeight.value = selectedHeight
                Log.i("LiveStream", "✅ Preview restarted successfully: ${selectedWidth}x${selectedHeight}")
            } catch (e: Exception) {
                 // A failed restart is reported like a failed first start.
                 Log.e("LiveStream", "Preview failed: ${e.message}")
                 cameraError.value = "Camera start failed: ${e.message}"
                 cameraReady.value = false
            }
        } else if (rtmpCamera1.value != null) {
             // Only the ready flag is set here, so cameraWidth and cameraHeight keep whatever
             // values they held before.
             Log.d("LiveStream", "✅ Camera is already previewing")
             cameraReady.value = true
        }
        return
    }

    // Reached either without permission or with no camera and a ready surface. Without permission,
    // only the error is recorded.
    if (!hasCameraPermission.value) {
        Log.w("LiveStream", "❌ Camera permission not granted")
        cameraError.value = "Camera permission required"
        return
    }

    Log.d("LiveStream", "🎥 Initializing RtmpCamera1...")

    // Most callbacks post their state changes and toasts through runOnUiThread, and only when
    // context is an Activity. With any other Context, those state updates are skipped along with
    // the toasts.
    val connectChecker = object : ConnectChecker {
        override fun onConnectionStarted(url: String) {
            Log.i("LiveStream", "========== CONNECTION STARTED ==========")
            Log.i("LiveStream", "URL: $url")
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "Connecting to server...", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onConnectionSuccess() {
            Log.i("LiveStream", "========== ✅ CONNECTION SUCCESS ==========")
            Log.i("LiveStream", "Stream is now LIVE!")
            (context as? Activity)?.runOnUiThread {
                isStreaming.value = true
                // Sets a random count between 15 and 35 inclusive.
                viewerCount.value = (15..35).random()
                streamError.value = null
                Toast.makeText(context, "🔴 LIVE!", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onConnectionFailed(reason: String) {
            Log.e("LiveStream", "========== ❌ CONNECTION FAILED ==========")
            Log.e("LiveStream", "Reason: $reason")
            (context as? Activity)?.runOnUiThread {
                isStreaming.value = false
                // Only a failed connection also clears isPrepared; disconnect and auth error leave
                // it as it was.
                isPrepared.value = false
                streamError.value = "Connection failed: $reason"
                Toast.makeText(context, "Connection failed: $reason", Toast.LENGTH_LONG).show()
            }
        }

        override fun onNewBitrate(bitrate: Long) {
            // Written directly from the callback's thread, not through runOnUiThread, so it
            // updates whatever the context type.
            currentBitrate.value = bitrate
        }

        override fun onDisconnect() {
            Log.w("LiveStream", "========== DISCONNECTED ==========")
            (context as? Activity)?.runOnUiThread {
                isStreaming.value = false
                Toast.makeText(context, "Stream disconnected", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onAuthError() {
            Log.e("LiveStream", "========== ❌ AUTH ERROR ==========")
            (context as? Activity)?.runOnUiThread {
                isStreaming.value = false
                streamError.value = "Authentication error"
                Toast.makeText(context, "Auth error", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onAuthSuccess() {
            Log.i("LiveStream", "Auth success")
        }
    }

    try {
        // The new camera is stored before the preview starts. If the start below throws, the
        // object stays in rtmpCamera1, and the next call takes the restart branch near the top
        // instead of creating another camera.
        rtmpCamera1.value = RtmpCamera1(openGlView, connectChecker)
        Log.i("LiveStream", "✅ RtmpCamera1 object created")

        // Suspends 300 ms before the preview check. If the coroutine is cancelled here, the
        // exception reaches the outer catch and is rethrown there.
        delay(300)

        if (rtmpCamera1.value?.isOnPreview == false) {
            Log.d("LiveStream", "Starting camera preview...")

            (context as? Activity)?.runOnUiThread {
                 Toast.makeText(context, "Attempting to start preview...", Toast.LENGTH_SHORT).show()
            }

            try {
                val supportedResolutions = rtmpCamera1.value?.resolutionsBack ?: emptyList()
                Log.d("LiveStream", "Supported Resolutions: ${supportedResolutions.joinToString { "${it.width}x${it.height}" }}")

                // Try 1280x720 first
                var selectedWidth = 1280
                var selectedHeight = 720

                // Pick the supported size closest to 1280x720
                val currentBest = supportedResolutions.minByOrNull {
                    abs(it.width - 1280) + abs(it.height - 720)
                }

                if (currentBest != null) {
                    selectedWidth = currentBest.width
                    selectedHeight = currentBest.height
                }

                Log.d("LiveStream", "Selected best resolution: ${selectedWidth}x${selectedHeight}")

                // The trailing 30 is the frame rate passed for the first start.
                rtmpCamera1.value?.startPreview(
                    CameraHelper.Facing.BACK,
                    selectedWidth,
                    selectedHeight,
                    30
                )
                // These states change only after startPreview returns without throwing. A thrown
                // exception skips them and goes to the inner catch.
                cameraReady.value = true
                cameraError.value = null
                cameraWidth.value = selectedWidth
                cameraHeight.value = selectedHeight

                Log.i("LiveStream", "✅ Camera preview started: ${selectedWidth}x${selectedHeight}")
                (context as? Activity)?.runOnUiThread {
                     Toast.makeText(context, "Preview Started: ${selectedWidth}x${selectedHeight}", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                // Handles failures of the preview start only, and keeps the created camera object.
                val errorMsg = "Camera start failed: ${e.message}"
                Log.e("LiveStream", "❌ $errorMsg", e)
                cameraError.value = errorMsg
                cameraReady.value = false
                (context as? Activity)?.runOnUiThread {
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            Log.d("LiveStream", "Camera preview already running")
            cameraReady.value = true
        }
    } catch (e: Exception) {
        // Rethrows cancellation so the caller's coroutine stops instead of having the cancellation
        // reported as a camera error.
        if (e is CancellationException) throw e
        val errorMsg = "Camera initialization failed: ${e.message}"
        Log.e("LiveStream", "❌ $errorMsg", e)
        cameraError.value = errorMsg
        cameraReady.value = false
        (context as? Activity)?.runOnUiThread {
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
        }
    }
}
