/*
 * Shows a full-screen camera preview and sends it to an RTMP endpoint, with a breaking-news
 * banner, a flash toggle and start/stop controls laid over the picture. The view model supplies
 * the event, the stream key and a loading flag, and the stream key is the string later passed to
 * startStream. Camera setup waits until camera permission is granted and the preview surface
 * exists. It then retries preparing camera, audio and video up to ten times, and only then stores
 * the camera in rtmpCamera and sets cameraReady, which enables Start. Surface callbacks, the
 * permission launcher and the library's connection callbacks all write the same Compose state, and
 * a disposable effect keyed on permission and surface state stops the stream and preview and drops
 * the camera whenever either key changes or the screen leaves.
 */
package com.prilelor.samachar.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prilelor.samachar.ui.theme.BongoOrange
import com.pedro.common.ConnectChecker
import com.pedro.library.rtmp.RtmpCamera1
import com.pedro.library.view.OpenGlView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * streamType is passed on to the view model and also decides the banner, which appears only for
 * the default "news"; onBack is called only from the close button and does not stop the camera
 * itself, which is left to the disposable effect.
 */
@Composable
private fun LiveStreamScreen(
    eventId: String,
    streamType: String = "news",
    onBack: () -> Unit
) {

    val context = LocalContext.current
    // hiltViewModel scopes the view model to the current navigation entry, so it outlives
    // recompositions; the flows below are collected with lifecycle awareness and stop updating
    // while the screen is below STARTED.
    val viewModel: LiveStreamViewModel = hiltViewModel()
    // Tied to this composition, so the start coroutine launched from the button ends when the
    // screen leaves, cutting short its waits.
    val scope = rememberCoroutineScope()

    val event by viewModel.event.collectAsStateWithLifecycle()
    val streamKey by viewModel.streamKey.collectAsStateWithLifecycle()
    val streamUrlLoading by viewModel.streamUrlLoading.collectAsStateWithLifecycle()
    // Written from three places: the connection callbacks, the start coroutine after its checks,
    // and the stop branch. The button's colour, icon and label, the loading indicator and the
    // banner's visibility all read it.
    var isStreaming by remember { mutableStateOf(false) }
    var viewerCount by remember { mutableStateOf(0) }

    var isFlashOn by remember { mutableStateOf(false) }

    // RTMP URL used when the stream is started: the view model's stream key, joined to its server URL
    var fullRtmpUrl by remember(streamKey) { mutableStateOf(streamKey) }

    // A local copy that is reset to the view model's flag each time that flag changes; while true
    // it hides the Start button and, when not streaming, shows the spinner.
    var isLoadingUrl by remember(streamUrlLoading) { mutableStateOf(streamUrlLoading) }
    var urlError by remember { mutableStateOf<String?>(null) }

    // Keyed on event, so a new event object resets both strings from its fields. A null event or
    // null field gives an empty string, which hides the banner unless the other string is
    // non-empty.
    var breakingNewsTitle by remember(event) { mutableStateOf(event?.breakingNewsTitle ?: "") }
    var breakingNewsContent by remember(event) { mutableStateOf(event?.breakingNewsContent ?: "") }

    // Set by the connection callbacks on failure or auth error and cleared only by a successful
    // connection; while non-null it shows the red error card, and each new value also shows a
    // toast.
    var streamError by remember { mutableStateOf<String?>(null) }

    var isPrepared by remember(streamKey, event) { mutableStateOf(streamKey != null && event != null) }
    var currentBitrate by remember { mutableStateOf(0L) }  // Track bitrate
    var cameraError by remember { mutableStateOf<String?>(null) }
    var cameraWidth by remember { mutableStateOf(0) }
    var cameraHeight by remember { mutableStateOf(0) }

    // Track camera permission
    var hasCameraPermission by remember {
        // Read once, on first composition. It is not keyed; a later grant is set by the launcher's
        // answer.
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // Raised by one on every granted answer. It is a key of the camera-setup effect, so a grant
    // relaunches setup even when hasCameraPermission was already true and its value does not
    // change.
    var permissionGrantedTrigger by remember { mutableStateOf(0) }

    // Request permissions
    val permissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->

            // The grant restarts the camera setup below.
            hasCameraPermission = result[Manifest.permission.CAMERA] == true
            // Only the CAMERA entry of the answer decides the flag; a missing entry counts as
            // denied, and the RECORD_AUDIO answer is not read at all.
            if (hasCameraPermission) permissionGrantedTrigger++
            if (!hasCameraPermission) {

                // Permission denied
                Toast.makeText(
                    context,
                    "Camera permission required",
                    Toast.LENGTH_LONG
                ).show()
            }
        }



    // Set by the preview surface callbacks
    var isSurfaceReady by remember { mutableStateOf(false) }



    // Created outside the banner's if-block, so the two pulse animations inside it draw on one
    // transition that stays alive while the banner hides and reappears.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse_transition")
    // Holds a camera only after every preparation step succeeded; null means none, and the setup
    // loop keeps trying while it is null. Disposal, a failed start and an exception during start
    // each set it back to null.
    var rtmpCamera by remember { mutableStateOf<RtmpCamera1?>(null) }
    // Turns true together with the assignment of rtmpCamera and false wherever the camera is
    // dropped; Start checks it both in the button's enabled flag and again in its click handler.
    var cameraReady by remember { mutableStateOf(false) }
    // Fetch event and stream info when screen loads
    LaunchedEffect(eventId, streamType) {
        // Runs again only when eventId or streamType change; the loaded event and stream info
        // arrive through the flows collected above, not as a return value.
        viewModel.setEvent(eventId, streamType)
    }


    // Keyed on the event id, so it logs once per distinct event rather than once per new event
    // object with the same id; a null event logs nothing.
    LaunchedEffect(event?.id) {
        if (event != null) {
            Log.d("LiveStream", "Event loaded:")
            Log.d("LiveStream", "  - Title: ${event?.title}")
            Log.d("LiveStream", "  - Status: ${event?.liveEventStatus}")
            Log.d("LiveStream", "  - Stream Type: ${event?.streamType}")
            Log.d("LiveStream", "  - Is Broken: ${event?.streamUrlBroken}")

            // Check if stream URL is broken
            if (event?.streamUrlBroken == true) {
                Log.w("LiveStream", "⚠️ Stream URL is marked as BROKEN")
            }
            }
        }


    // Keyed on the message itself: setting the same text twice in a row shows no second toast, and
    // a change back to null shows nothing.
    LaunchedEffect(urlError) {
        if (urlError != null) {
            Log.e("LiveStream", "❌ Stream URL Error: $urlError")
            Toast.makeText(context, urlError, Toast.LENGTH_LONG).show()
        }
    }


    // For example, two auth errors in a row both store "Authentication failed", so only the first
    // produces a toast; a different failure reason after it produces a new one.
    LaunchedEffect(streamError) {
        if (streamError != null) {
            Log.e("LiveStream", "❌ Streaming Error: $streamError")
            Toast.makeText(context, streamError, Toast.LENGTH_LONG).show()
        }
    }


    // Both keys change during normal use. When the surface is destroyed, isSurfaceReady turns
    // false, this effect restarts and its onDispose releases the camera; a later surfaceCreated
    // then relaunches the setup loop. onDispose also runs when the screen leaves composition.
    DisposableEffect(hasCameraPermission, isSurfaceReady) {

        onDispose {

            Log.i(
                "LiveStream",
                "========== SCREEN DISPOSING =========="
            )

            try {

                // The stream is stopped before the preview. Both checks read the library's own
                // flags, so a camera that never reached either state gets no stop call for it.
                if (rtmpCamera?.isStreaming == true) {

                    rtmpCamera?.stopStream()


                }

                if (rtmpCamera?.isOnPreview == true) {

                    rtmpCamera?.stopPreview()

                }

                rtmpCamera = null

                cameraReady = false

                // Any exception above skips these resets, so the reference and flag keep their
                // old values. The surface flag is left to the surface callbacks.

            } catch (e: Exception) {

                Log.e(
                    "LiveStream",
                    "Disposal Error: ${e.message}"
                )
            }
        }
    }

    // UI
    Scaffold { paddingValues ->
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
    ) {
        // Camera preview view, created once
        val openGlView = remember {
              // Built inside remember, so the same view, with the one surface callback added to
              // its holder, is kept across recompositions; the AndroidView further down only hosts
              // it.
              OpenGlView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Keep screen on during streaming
                keepScreenOn = true
                holder.addCallback (
                    object : SurfaceHolder.Callback {

                        override fun surfaceCreated (holder: SurfaceHolder ) {

                            Log.i("LiveStream",
                                "Surface Created"
                            )

                            // Changing this flag relaunches the camera-setup effect and restarts
                            // the disposable effect above.
                            isSurfaceReady = true
                        }

                        // Size changes are only logged; the encoder keeps the values chosen in the
                        // setup loop.
                        override fun surfaceChanged (
                            holder: SurfaceHolder,
                            format: Int,
                            width: Int,
                            height: Int
                        ) {

                            Log.i(
                                "LiveStream",
                                "Surface Changed : $width x $height"
                            )
                        }

                        override fun surfaceDestroyed (holder: SurfaceHolder ) {

                            Log.w(
                                "LiveStream",
                                "Surface Destroyed"
                            )

                            // Turning the flag off makes the disposable effect's onDispose run,
                            // which stops the stream and preview while the camera reference is
                            // still held.
                            isSurfaceReady = false
                        }
                    }
                )
            }

        }



        // Restarted whenever any key changes. A run that finds rtmpCamera already set skips the
        // loop, so a repeated grant does not build a second camera.
        LaunchedEffect(
            openGlView,
            permissionGrantedTrigger,
            hasCameraPermission,
            isSurfaceReady
        ) {

            // Wait for:
            // 1. permission
            // 2. surface

            if (!hasCameraPermission || !isSurfaceReady) {
                return@LaunchedEffect
            }

            // With ten attempts and a 500 ms pause after each failed one, a camera that never
            // prepares is given up on after at least 5,000 ms of waiting.
            val delayMs = 500L

            var attempt = 0

            // Every failure path adds exactly one to attempt and pauses once: the early exits do
            // this themselves and then continue, while an exception falls through to the shared
            // increment at the bottom of the loop.
            while (rtmpCamera == null && attempt < 10) {

                try {

                    // A fresh camera object is built on each attempt. Its callbacks close over
                    // this screen's state, so connection results after startStream are written
                    // straight into isStreaming, streamError and currentBitrate.
                    val camera =
                        StatefulRtmpCamera1(
                            openGlView,
                            object : ConnectChecker {

                                override fun onConnectionStarted(url: String) {

                                    Log.i("LiveStream", "Connecting...")
                                }

                                // Marks the stream live as soon as the server accepts it,
                                // separately from the Start coroutine's own polling; this is the
                                // only place that clears streamError.
                                override fun onConnectionSuccess() {

                                    isStreaming = true
                                    streamError = null
                                }

                                // The library's reason text is what the error card and the toast
                                // show.
                                override fun onConnectionFailed(reason: String) {

                                    isStreaming = false
                                    streamError = reason
                                }

                                // A disconnect only clears the live flag; any error message
                                // already shown stays.
                                override fun onDisconnect() {

                                    isStreaming = false
                                }

                                override fun onAuthError() {

                                    isStreaming = false
                                    streamError = "Authentication failed"
                                }

                                override fun onAuthSuccess() {}

                                override fun onNewBitrate(bitrate: Long) {

                                    currentBitrate = bitrate
                                }
                            }
                        )

                    // STEP 1: Initialize Camera
                    val cameraInitialized =
                        camera.prepareCamera()

                    // prepareCamera reports failure through its Boolean result, and false counts
                    // as one failed attempt.
                    if (!cameraInitialized) {

                        attempt++

                        delay(delayMs)

                        continue
                    }

                    // Audio and video are prepared only on a camera whose preview is running;
                    // otherwise the attempt is counted as failed before audio is touched.
                    val cameraIsOpen = camera.isOnPreview

                    if (!cameraIsOpen) {

                        Log.w(
                            "LiveStream",
                            "Camera prepared but preview not active"
                        )

                        attempt++

                        delay(delayMs)

                        continue
                    }

                    // STEP 2: Prepare Audio
                    if (!camera.prepareAudio()) {

                        // The running preview is stopped, so the next attempt finds the camera free.
                        camera.stopPreview()
                        attempt++

                        delay(delayMs)

                        continue
                    }

                    // STEP 3: Prepare Video Encoder
                    val encoderReady =
                        camera.prepareVideo(
                            720,
                            1280,
                            30,
                            2_500_000,
                            0,
                            16
                        )

                    // If the first video settings are refused, one smaller set of values is tried
                    // before the camera is marked ready; if that is refused too, the attempt fails.
                    if (!encoderReady) {

                        // Each of the first four fallback values is lower than in the first call,
                        // for example 2,500,000 down to 1,500,000 and 30 down to 24.
                        if (!camera.prepareVideo(
                            540,
                            960,
                            24,
                            1_500_000,
                            0,
                            8
                        )) {
                            // As on the audio failure, the preview is stopped before the next
                            // attempt.
                            camera.stopPreview()
                            attempt++
                            delay(delayMs)
                            continue
                        }
                    }

                    // STEP 4: Mark Camera Ready
                    rtmpCamera = camera

                    // This is the one place where the camera becomes usable. Setting rtmpCamera
                    // would also end the while condition, but the break below leaves at once,
                    // without the 500 ms pause.
                    cameraReady = true

                    isPrepared = true

                    Log.i(
                        "LiveStream",
                        "========== CAMERA READY =========="
                    )

                    break

                } catch (e: Exception) {

                    Log.e(
                        "LiveStream",
                        "Camera Init Failed: ${e.message}"
                    )
                }

                attempt++

                delay(delayMs)
            }

            // Reached after the tenth failed attempt. It also runs when the loop was skipped
            // because a camera already existed, but then rtmpCamera is non-null and nothing
            // changes.
            if (rtmpCamera == null) {

                Log.e(
                    "LiveStream",
                    "Camera failed after retries"
                )

                cameraError =
                    "Camera unavailable"

                cameraReady = false
            }
        }

        // Ask for camera and microphone access when missing
        LaunchedEffect(Unit) {
            // Only the camera grant is checked here, so with camera access already allowed no
            // request is made even when microphone access is missing; when one is made, both
            // permissions are asked for together.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                    )
                )
            }
        }

        // Camera preview
        AndroidView(
            factory = { openGlView },
            modifier = Modifier.fillMaxSize()
        )

        // Example: not streaming, type "news", title "Flood" and empty content shows the badge,
        // the yellow label with its dot, then "Flood" as the single-line text. Once isStreaming
        // turns true the whole banner is removed.
        if(!isStreaming && streamType == "news" && (breakingNewsTitle.isNotEmpty() || breakingNewsContent.isNotEmpty())) {

            // 1. The "Breathing" pulse animation (Scale 0.98 to 1.03)
            val scale by infiniteTransition.animateFloat(
                initialValue = 0.98f,
                targetValue = 1.03f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1200, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "pulse_scale"
            )

            // 2. The "Glow" fade animation (Alpha 0.88 to 1.0)
            val alpha by infiniteTransition.animateFloat(
                initialValue = 0.88f,
                targetValue = 1.0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1200),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "pulse_alpha"
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0xFFB71C1C),
                                    Color(0xFFD32F2F),
                                    Color(0xFFE53935),
                                    Color(0xFFD32F2F),
                                    Color(0xFFB71C1C)
                                )
                            )
                        )
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The badge's scale and its background alpha follow the two animations, each
                    // running a 1,200 ms tween forward and then back.
                    Surface(
                        modifier = Modifier.scale(scale),
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF8B0000).copy(alpha = alpha),
                        shadowElevation = 4.dp
                    ) {
                        Text(
                            text = "BREAKING",
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 3.dp)
                        )
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    // News text
                    if(breakingNewsTitle.isNotEmpty()) {
                        // The label and the dot after it appear only with a non-empty title; with
                        // content alone, the badge is followed directly by the content.
                        Text(
                            text = "BREAKING NEWS:",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = Color(0xFFFFF59D),
                            letterSpacing = 0.8.sp,
                            style = TextStyle(
                                shadow = Shadow(
                                    color = Color.Black.copy(alpha = 0.4f),
                                    offset = Offset(1f, 1f),
                                    blurRadius = 2f
                                )
                            )
                        )

                        Spacer(modifier = Modifier.width(6.dp))

                        Text(
                            text = "●",
                            fontSize = 10.sp,
                            color = Color(0xFFFFE0E0),
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(modifier = Modifier.width(6.dp))
                    }

                    // Content takes priority over the title. weight(1f) gives the text the rest of
                    // the row, and longer text is cut to one line with an ellipsis.
                    Text(
                        text = breakingNewsContent.ifEmpty {
                            breakingNewsTitle
                        },
                        fontSize = 15.sp,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.3.sp,
                        style = TextStyle(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.4f),
                                offset = Offset(1f, 1f),
                                blurRadius = 3f
                            )
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        // Gradients at top and bottom
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent)
                    )
                )
        )

        // Later children of a Box are drawn on top, so these gradients, the top bar and the
        // controls are layered over both the preview and the banner.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f))
                    )
                )
        )

        // Top bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .align(Alignment.TopCenter),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Back button
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        Color.White.copy(alpha = 0.2f),
                        shape = CircleShape
                    )
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Back",
                    tint = Color.White
                )
            }

            // The weighted spacer takes the free width, pushing the flash button to the far end
            // from the close button.
            Spacer(modifier = Modifier.weight(1f))

            // Flash toggle
            IconButton(
                onClick = {
                    isFlashOn = !isFlashOn
                    if (isFlashOn) {
                        // The toggle state flips first; while no camera is held, no lantern call
                        // is made but the icon still changes.
                        rtmpCamera?.enableLantern()
                    } else {
                        rtmpCamera?.disableLantern()
                    }
                },
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        Color.White.copy(alpha = 0.2f),
                        shape = CircleShape
                    )
            ) {
                Icon(
                    imageVector = if (isFlashOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
                    contentDescription = "Flash Toggle",
                    tint = Color.White
                )
            }
        }

        // Bottom controls
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Error message
            if(streamError != null) {
                // Shown whenever streamError is set, above the loading text and the button, and
                // stays until a connection succeeds.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = Color.Red.copy(alpha = 0.9f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "⚠️ Stream Error",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = streamError ?: "",
                            color = Color.White,
                            maxLines = 2
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Loading
            if(!isStreaming && isLoadingUrl) {
                // Shown only while the URL is loading and nothing is streaming; the Start button
                // is hidden during the same time.
                CircularProgressIndicator(
                    color = BongoOrange
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Loading stream URL...",
                    color = Color.White,
                    fontSize = 14.sp
                )
            }

            // Start/stop button
            if(!isLoadingUrl && urlError == null) {
                // Both branches read isStreaming at click time: live means stop, otherwise start.
                // The button is drawn only when loading is done and there is no URL error, and it
                // is enabled only once the camera is ready.
                Button(
                    onClick = {
                        if (isStreaming) {
                            // STOP STREAM
                            Log.i("LiveStream", "========== STOPPING STREAM ==========")
                            try {
                                // stopStream is called without checking the library's state; if it
                                // throws, the catch below leaves isStreaming unchanged, so the
                                // button still reads Stop.
                                rtmpCamera?.stopStream()
                                isStreaming = false
                                isPrepared = false
                                Log.i("LiveStream", "✅ Stream stopped successfully")
                                Toast.makeText(context, "Stream ended", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Log.e("LiveStream", "❌ Error stopping stream: ${e.message}", e)
                                Toast.makeText(
                                    context,
                                    "Error: ${e.message}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // START STREAM
                            Log.i("LiveStream", "========== STARTING STREAM ==========")

                            // Checked again inside the handler, so a click that arrives while the
                            // camera is being dropped does not call startStream.
                            if (!cameraReady) {
                                Log.e("LiveStream", "❌ Camera not ready")
                                Toast.makeText(context, "Camera not ready", Toast.LENGTH_SHORT).show()
                                return@Button
                            }

                            Log.d("LiveStream", "Camera status: Ready")
                            // The last path segment carries the stream key, keep it out of the log
                            Log.d("LiveStream", "RTMP URL: ${fullRtmpUrl?.substringBeforeLast('/')}/***")

                            scope.launch {
                                try {
                                    Log.d("LiveStream", "Calling startStream()")

                                    // With a null URL or no camera nothing is started, and the
                                    // polling below then reports failure after about 2,500 ms (500
                                    // plus 2,000).
                                    fullRtmpUrl?.let { url -> rtmpCamera?.startStream(url) }

                                    // Wait a moment for stream to start
                                    delay(500)

                                    // Check if streaming is actually working
                                    if (rtmpCamera?.isStreaming == true) {
                                        // Either this line or the onConnectionSuccess callback may
                                        // set the flag first; both set the same value.
                                        isStreaming = true
                                        Log.i("LiveStream", "✅ Stream started successfully")

                                        Toast.makeText(
                                            context,
                                            "✅ Stream started!\nCheck your RTMP server",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else {
                                        Log.w("LiveStream", "⚠️ Stream not connected yet, waiting...")

                                        // Wait longer for connection
                                        delay(2000)
                                        // The second and last check, 2,500 ms after startStream;
                                        // there is no further retry after this one.
                                        if (rtmpCamera?.isStreaming == true) {
                                            isStreaming = true
                                            Log.i("LiveStream", "✅ Stream started (delayed)")
                                            Toast.makeText(
                                                context,
                                                "✅ Stream started!",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            Log.e("LiveStream", "❌ Stream failed to start")
                                            Toast.makeText(
                                                context,
                                                "❌ Stream failed - Check RTMP server",
                                                Toast.LENGTH_LONG
                                            ).show()

                                            // On a failed start the camera is released and its
                                            // reference dropped, which disables Start.
                                            rtmpCamera?.stopStream()
                                            rtmpCamera?.stopPreview()
                                            rtmpCamera = null
                                            cameraReady = false
                                        }
                                    }

                                } catch (e: Exception) {
                                    Log.e("LiveStream", "❌ Error starting stream: ${e.message}", e)
                                    e.printStackTrace()

                                    Toast.makeText(
                                        context,
                                        "Error: ${e.message}",
                                        Toast.LENGTH_LONG
                                    ).show()

                                    // An exception during the start releases the camera just
                                    // as a timed-out start does.
                                    rtmpCamera?.stopStream()
                                    rtmpCamera?.stopPreview()
                                    rtmpCamera = null
                                    cameraReady = false
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth(0.4f)
                        .height(40.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isStreaming) Color.Red else BongoOrange
                    ),
                    shape = RoundedCornerShape(24.dp),
                    enabled = cameraReady && !isLoadingUrl
                ) {
                    // Icon and label follow isStreaming, so a connection confirmed by the callback
                    // alone also switches the button to Stop.
                    Icon(
                        if (isStreaming) Icons.Default.StopCircle else Icons.Default.PlayArrow,
                        contentDescription = if (isStreaming) "Stop Stream" else "Start Stream",
                        modifier = Modifier.size(12.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (isStreaming) "Stop" else "Start",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
    }


}
