/*
 * Runs a camera broadcast to an RTMP endpoint from a Compose screen. An optional portrait form
 * collects a breaking-news title and body, then a landscape layout shows the camera feed, a
 * preview of the on-air overlay and the stream controls. LiveStreamScreen holds all state. On
 * entry it asks for camera and microphone access and fetches the endpoint from the API, joining
 * base URL and key into fullRtmpUrl. The camera object reaches the screen only through an
 * onCameraReady callback into cameraState, and every later prepare, start, stop, mute, lantern or
 * filter call goes through that reference. Turning isStreaming on drives the duration timer and
 * attaches an image filter handed to runOverlayAnimation. The smaller composables draw the overlay
 * preview from one shared scrollX value, and createOverlayBitmap renders an XML overlay layout
 * into a bitmap using the same blink rule.
 */
package com.prilelor.samachar.ui.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.prilelor.samachar.R
import com.prilelor.samachar.network.RetrofitClient
import com.prilelor.samachar.ui.theme.BongoOrange
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.library.rtmp.RtmpCamera1
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * streamType is compared as a plain string. Only "news" opens the input form first. "sports" skips
 * the form, shows a fixed label and an error counter instead of the timer, and uses a lower video
 * bitrate with a key-frame interval. Any other value starts on the camera layout, because
 * showInputScreen is true only for exactly "news", yet it follows the news branch for the timer
 * and the encoder settings.
 */
@Composable
fun LiveStreamScreen(
    streamType: String = "news", // "news" or "sports"
    onBack: () -> Unit
) {
    // Serves both the permission checks and the orientation lock. When it is not an Activity, the
    // cast below yields null and the orientation calls are skipped.
    val context = LocalContext.current
    // Its lifecycle receives the observer that stops the camera on destroy, further down.
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()

    // Stream endpoint, fetched from the API
    var rtmpUrl by remember { mutableStateOf("") }
    // Set only together with rtmpUrl, and only when both came back non-empty from the API.
    var rtmpKey by remember { mutableStateOf("") }
    // Stays empty until the fetch succeeds. Both start branches refuse to connect while it is
    // empty and show the wait message instead.
    var fullRtmpUrl by remember { mutableStateOf("") }
    var liveId by remember { mutableStateOf("") }
    // The toggle sets this to true before the connection is confirmed. The LiveCameraScreen
    // callbacks then confirm it or clear it. It keys both the overlay-filter effect and the timer
    // effect, so each change restarts them.
    var isStreaming by remember { mutableStateOf(false) }
    var isPreviewStarted by remember { mutableStateOf(false) }
    var isMuted by remember { mutableStateOf(false) }
    // Cleared on every exit from the fetch, whether it succeeds, gets bad data or throws.
    var isLoadingUrl by remember { mutableStateOf(true) }
    var urlError by remember { mutableStateOf<String?>(null) }
    var streamStatus by remember { mutableStateOf<String?>(null) }
    var isFlashOn by remember { mutableStateOf(false) }
    // Feeds the short toast. Setting it to null on a successful connection lets the same text
    // toast again later.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var isLiveCameraReady  by remember{mutableStateOf(false)}

    // These defaults go straight into prepareVideo together with a rotation of 0 (landscape).
    var videoWidth by remember { mutableStateOf(1280) }
    // With 1280 by 720, the frame is wider than it is high.
    var videoHeight by remember { mutableStateOf(720) }
    var breakingNewsTitle by remember { mutableStateOf("") }
    var breakingNewsContent by remember { mutableStateOf("") }
    var showLiveBadge by remember { mutableStateOf(true) }
    // Only the two form buttons write this, and both set it to false. The form is therefore shown
    // at most once for as long as this screen stays composed.
    var showInputScreen by remember { mutableStateOf(streamType == "news") }

    // Track stream start time and retry count
    var streamStartTime by remember { mutableStateOf(0L) }
    var retryCount by remember { mutableStateOf(0) }

    // Live stream timer
    var streamDurationSeconds by remember { mutableStateOf(0L) }
    // Keyed on the seconds value, so the derived text is rebuilt on each timer tick. Example: 3725
    // s gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds,
    // shown as "01:02:05". 125 s has no hours and shows "02:05".
    val durationText by remember(streamDurationSeconds) {
        derivedStateOf {
            val hours = streamDurationSeconds / 3600
            val minutes = (streamDurationSeconds % 3600) / 60
            val seconds = streamDurationSeconds % 60

            if (hours > 0) {
                String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%02d:%02d", minutes, seconds)
            }
        }
    }

    // Permission states
    var hasCameraPermission by remember {
        // Seeded from the grant held at first composition. Later changes arrive only through the
        // permission launcher's result below.
        mutableStateOf(ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED)
    }

    var hasAudioPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED)
    }

    // A permission missing from the result map counts as not granted, because only an explicit
    // true sets a flag.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        hasCameraPermission = perms[Manifest.permission.CAMERA] == true
        hasAudioPermission = perms[Manifest.permission.RECORD_AUDIO] == true
    }

    // Holds the camera handed over by LiveCameraScreen. It stays null until onCameraReady fires,
    // and every camera call below is null-checked, so it does nothing until then.
    val cameraState = remember { mutableStateOf<RtmpCamera1?>(null) }

    // Incremented whenever both permissions are granted
    var permissionGrantedTrigger by remember { mutableStateOf(0) }

    // LOCK ORIENTATION - Portrait for input screen, Landscape for live stream
    DisposableEffect(showInputScreen) {
        // Keyed on showInputScreen. When the form is left, the previous run's dispose first hands
        // orientation back to the user setting, then the new run locks landscape.
        val activity = context as? Activity
        if (showInputScreen) {
            // Lock to portrait when showing input screen
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            // Lock to landscape when streaming
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Also runs when the whole screen leaves composition, so the lock never outlives this
        // screen.
        onDispose {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    // Asks for camera and microphone on the first visit when either is missing.
    LaunchedEffect(Unit) { requestLiveStreamPermissions(context, permissionLauncher) }

    // Each new key error or status message is shown once, as a toast.
    LaunchedEffect(urlError) { urlError?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() } }
    // Both toast effects are keyed on the message value itself. Setting the same text twice in a
    // row shows no second toast. Changing to a different value, or passing through null and back,
    // shows it again.
    LaunchedEffect(statusMessage) { statusMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }

    // While a broadcast runs, the overlay is drawn into a filter attached to the camera.
    LaunchedEffect(isStreaming) {
        // Reads the camera at the moment isStreaming turns true. If onCameraReady has not fired
        // yet, that broadcast gets no filter.
        val camera = cameraState.value
        if (isStreaming && camera != null) {
            // Each start creates and sets a new filter, so no filter object is carried from one
            // broadcast to the next.
            val watermarkFilter = ImageObjectFilterRender()
            camera.setFilter(watermarkFilter)
            // Runs inside this effect's scope, so it is cancelled whenever isStreaming changes.
            // Size, title and content are passed in new state holders that hold their values at
            // this moment, so edits to the screen's own variables made after the start do not
            // reach it.
            runOverlayAnimation(
                this, context, streamType, watermarkFilter, mutableStateOf(videoWidth), mutableStateOf(videoHeight),
                mutableStateOf(breakingNewsContent), cameraState, mutableStateOf(breakingNewsTitle)
            )
        }
    }

    // Timer for stream duration
    LaunchedEffect(isStreaming) {
        // Each start counts again from zero. When isStreaming changes, the effect is cancelled,
        // which ends the loop at its next delay. A false value resets the count so the display
        // returns to "00:00".
        if (isStreaming) {
            val startTime = System.currentTimeMillis()
            while (isActive) {
                // Computed from elapsed wall-clock time rather than by counting ticks, so
                // late-running delays do not make the shown time drift.
                streamDurationSeconds = (System.currentTimeMillis() - startTime) / 1000
                delay(1000)
            }
        } else {
            streamDurationSeconds = 0
        }
    }

    // Fetch stream keys from API
    LaunchedEffect(Unit) {
        isLoadingUrl = true
        try {
            Log.d("LiveStream", "========== FETCHING STREAM KEYS ==========")
            // Any exception from the request, such as a network failure, lands in the catch below,
            // and its message reaches the user as a toast.
            val liveLinks = RetrofitClient.apiService.getLiveLink()

            if (liveLinks.isNotEmpty()) {
                val liveLink = liveLinks[0] // Take first item
                Log.d("LiveStream", "Stream ID: ${liveLink.id}")
                Log.d("LiveStream", "RTMP URL: ${liveLink.rtmpUrl}")
                // Logs only whether a key arrived, never its value.
                Log.d("LiveStream", "RTMP Key received: ${!liveLink.rtmpKey.isNullOrEmpty()}")

                // Both parts must be non-null and non-empty. Otherwise nothing is stored,
                // fullRtmpUrl stays empty and starting stays blocked.
                if (!liveLink.rtmpUrl.isNullOrEmpty() && !liveLink.rtmpKey.isNullOrEmpty()) {
                    rtmpUrl = liveLink.rtmpUrl
                    rtmpKey = liveLink.rtmpKey
                    liveId = liveLink.id

                    // Combine RTMP URL and Key to create full streaming URL
                    // Format: rtmpUrl + rtmpKey
                    val baseUrl = if (rtmpUrl.endsWith("/")) rtmpUrl else "$rtmpUrl/"
                    // A slash is added only when the base lacks one. Base "srv/app" with key "k"
                    // and base "srv/app/" with the same key both give "srv/app/k".
                    fullRtmpUrl = "$baseUrl$rtmpKey"

                    Log.i("LiveStream", "✅ Stream keys loaded successfully")
                    // Logs the base only, leaving the key out of the log.
                    Log.i("LiveStream", "RTMP base URL: $baseUrl")
                    isLoadingUrl = false
                    urlError = null
                } else {
                    Log.e("LiveStream", "❌ Invalid stream data received")
                    urlError = "Invalid stream configuration"
                    isLoadingUrl = false
                }
            } else {
                Log.e("LiveStream", "❌ No stream data available")
                urlError = "No stream configuration found"
                isLoadingUrl = false
            }
        } catch (e: Exception) {
            Log.e("LiveStream", "❌ Failed to fetch stream keys: ${e.message}", e)
            urlError = "Failed to load stream: ${e.message}"
            isLoadingUrl = false
        }
    }

    // Bump the trigger once both permissions are granted
    LaunchedEffect(hasCameraPermission, hasAudioPermission) {
        // Runs on each change of either flag and counts up only when both are true. If both grants
        // already exist at first composition, the value becomes 1. Each later change that leaves
        // both granted adds one more. The value is passed as the key of LiveCameraScreen.
        if (hasCameraPermission && hasAudioPermission) {
            // Increment trigger
            permissionGrantedTrigger++
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "live_indicator")
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // Clean up camera resources when the screen is destroyed or leaves composition
    DisposableEffect(lifecycleOwner) {
        // On the owner's destroy event, the stream and preview are stopped even if this
        // composition has not been disposed yet.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                cameraState.value?.stopStream()
                cameraState.value?.stopPreview()
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        // Leaving composition removes the observer and stops the camera as well, so whichever
        // happens first tears it down. A new lifecycleOwner re-runs the effect and moves the
        // observer to it.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            cameraState.value?.stopStream()
            cameraState.value?.stopPreview()
        }
    }

    // Two separate trees: the portrait form or the landscape broadcast view. Leaving the form
    // swaps the whole tree, and through the orientation effect above it also rotates the activity.
    if (showInputScreen) {

        // Black Scaffold with a dark vertical gradient. The back button is aligned to the top
        // start over the centred column.
        Scaffold(
            containerColor = Color.Black
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFF1A1A1A),
                                Color(0xFF0D0D0D)
                            )
                        )
                    )
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = "Breaking News",
                        modifier = Modifier.size(64.dp),
                        tint = BongoOrange
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    Text(
                        "Breaking News Details",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        "Enter breaking news information before going live",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(32.dp))

                    // Title Field
                    OutlinedTextField(
                        value = breakingNewsTitle,
                        onValueChange = { breakingNewsTitle = it },
                        modifier = Modifier
                            .fillMaxWidth(),
                        textStyle = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp
                        ),
                        label = {
                            Text("Breaking News Title (Optional)")
                        },
                        placeholder = {
                            Text("e.g., Live update from event")
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color.White.copy(alpha = 0.05f),
                            unfocusedContainerColor = Color.White.copy(alpha = 0.05f),
                            focusedBorderColor = BongoOrange,
                            unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                            cursorColor = BongoOrange,
                            focusedLabelColor = BongoOrange
                        )
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Content Field
                    OutlinedTextField(
                        value = breakingNewsContent,
                        onValueChange = { breakingNewsContent = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        textStyle = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp
                        ),
                        label = {
                            Text("Breaking News Content (Optional)")
                        },
                        placeholder = {
                            Text("e.g., This is breaking news content", color = Color.White)
                        },
                        maxLines = 3,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color.White.copy(alpha = 0.05f),
                            unfocusedContainerColor = Color.White.copy(alpha = 0.05f),
                            focusedBorderColor = BongoOrange,
                            unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                            cursorColor = BongoOrange,
                            focusedLabelColor = BongoOrange
                        )
                    )

                    // Both fields are optional. An empty title later shows as "BREAKING NEWS:" in
                    // the ticker preview, and empty content hides the scrolling text.
                    Spacer(modifier = Modifier.height(32.dp))

                    // Start Broadcasting Button
                    Button(
                        onClick = {
                            // Navigate to camera screen
                            showInputScreen = false
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = RoundedCornerShape(28.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BongoOrange)
                    ) {
                        // This button keeps whatever was typed, while the Skip button below clears
                        // both fields before leaving the form.
                        Text(
                            "START BROADCASTING",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Skip Button
                    TextButton(
                        onClick = {
                            breakingNewsTitle = ""
                            breakingNewsContent = ""
                            showInputScreen = false
                        }
                    ) {
                        Text(
                            "Skip & Continue (No Breaking News)",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 14.sp
                        )
                    }
                }

                // Back button
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp)
                        .size(48.dp)
                        .background(Color.White.copy(alpha = 0.1f), CircleShape)
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = Color.White
                    )
                }
            }
        }
    } else {
        // The children share the width by weight. The left column and the camera box take 0.1 each
        // and the overlay preview takes 0.8, so the preview is eight times as wide as each side
        // panel. The control buttons follow as one more child of the same Row.
        Scaffold(
            containerColor = Color.Black
        ) { paddingValues ->

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFF0F172A),
                                Color(0xFF1E293B)
                            )
                        )
                    )
            ) {
                // LEFT SIDE - CAMERA CONTROLS AND INFO
                Column(
                    modifier = Modifier
                        .weight(0.1f)
                        .padding(horizontal = 3.dp,)
                        .padding(paddingValues)

                ) {
                    // Back button at top
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier
                            .size(48.dp)
                            .background(Color.White.copy(alpha = 0.1f), CircleShape)
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    Spacer(modifier = Modifier.height(12.dp))

                    // News type label
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        Surface(

                            shape = RoundedCornerShape(3.dp),

                        ) {
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                                modifier = Modifier.fillMaxSize()
                            ) {
                                // LIVE VIDEO INDICATOR

                                Spacer(modifier = Modifier.height(8.dp))

                                // Shown whenever isStreaming is true, which includes the
                                // connecting phase, because the toggle sets the flag before the
                                // connection is confirmed.
                                if (isStreaming) {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(
                                                Brush.horizontalGradient(
                                                    colors = listOf(
                                                        Color(0xFFFF3B30),
                                                        Color(0xFFFF2D55)
                                                    )
                                                )
                                            )
                                    ) {

                                        Column(
                                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.Center
                                        ) {
                                            Text(
                                                text = "LIVE VIDEO",
                                                color = Color.White,
                                                fontSize = 8.sp,
                                                fontWeight = FontWeight.Bold,
                                                letterSpacing = 0.5.sp
                                            )
                                        }

                                    }
                                }

                                Spacer(modifier = Modifier.height(40.dp))
                                Text(
                                    text = "News Streaming",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    maxLines = 2
                                )

                                // Timer display, replaced by a fixed label for sports
                                val displayText = when (streamType) {
                                    "sports" -> "LIVE VIDEO"
                                    else-> durationText
                                }

                                // durationText is at least "00:00" and the sports label is fixed,
                                // so in practice this box is always shown.
                                if (displayText.isNotEmpty()) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 2.dp)
                                            .background(
                                                Color.White.copy(alpha = 0.8f),
                                                RoundedCornerShape(6.dp)
                                            )
                                            .padding(horizontal = 6.dp, vertical = 3.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = displayText,
                                            color = Color(0xFFEF4444),
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }

                                // Error streaming message (for sports)
                                if (streamType == "sports" && retryCount > 0) {
                                    // Appears only for sports, and only once retryCount is above
                                    // its starting value of 0.
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        text = "Error streaming ($retryCount)",
                                        color = Color.Yellow,
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }

                        }
                    }

                    Spacer(modifier = Modifier.height(24.dp))


                }

                // MIDDLE - LIVE CAMERA FEED
                Box(
                    modifier = Modifier
                        .weight(0.1f)
                        .fillMaxHeight()
                ) {
                    // Without both grants, the feed box shows the permission prompt. Its button
                    // requests both permissions together. The launcher result then updates the
                    // flags and, once both are true, the trigger key.
                    if (!hasCameraPermission || !hasAudioPermission) {
                        CameraPermissionScreen(
                            onPermissionGranted = {
                                permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
                            },
                            onBack = {

                                onBack()
                            }
                        )
                    } else {
                        // A successful connection confirms isStreaming. A failure records the reason
                        // and ends it.
                        LiveCameraScreen(
                            modifier = Modifier.fillMaxSize(),
                            isStreaming = isStreaming,
                            key = permissionGrantedTrigger,
                            onCameraReady = { camera ->
                                cameraState.value = camera
                            },
                            onConnectionSuccess = {
                                isStreaming = true
                                isLiveCameraReady = true

                                statusMessage = null
                                Log.i("LiveStream", "✅ Stream started successfully")
                            },
                            onConnectionFailed = { reason ->
                                isStreaming = false
                                statusMessage = reason

                            },
                        )
                    }
                }
                // RIGHT SIDE - LIVE STREAM OVERLAY PREVIEW
                Box(
                    modifier = Modifier
                        .weight(0.8f)
                ) {
                    // LIVE stream overlay - shows what's actually being broadcast
                    LiveStreamOverlay(
                        title = breakingNewsTitle,
                        content = breakingNewsContent,
                        // A 16 ms frame count, wrapped after one pass of the text (25 px a character, as in the stream)
                        scrollX = if (isStreaming) (System.currentTimeMillis() / 16 % (breakingNewsContent.length * 25 + 100)).toInt() else 0,
                        compact = false,
                        modifier = Modifier.fillMaxSize()
                    )

                    // This camera composable reports through the same cameraState as the one in
                    // the feed box. The camera used by the controls is therefore whichever
                    // reported most recently through onCameraReady. Unlike the first, this one
                    // does not set isLiveCameraReady.
                    LiveCameraScreen(
                        modifier = Modifier.fillMaxSize(),
                        isStreaming = isStreaming,
                        key = permissionGrantedTrigger,
                        onCameraReady = { camera ->
                            cameraState.value = camera
                        },
                        onConnectionSuccess = {
                            isStreaming = true
                            statusMessage = null
                            Log.i("LiveStream", "✅ Stream started successfully")
                        },
                        onConnectionFailed = { reason ->
                            isStreaming = false
                            statusMessage = reason

                        },
                    )
                }

                // Bottom control panel
                if (hasCameraPermission && hasAudioPermission) {
                    // Control buttons
                    if (streamType == "sports") {
                        // The sports and news blocks differ only in the encoder settings given to
                        // prepareVideo. Mute, flash, camera switch and stop behave the same in
                        // both.
                        LiveControlButtons(
                            // 1. Mute: Calls handler on click
                            isMuted = isMuted,
                            onMuteChange = { muted ->
                                isMuted = muted
                                if (muted) {
                                    // The flag and toast change even when no camera is set yet,
                                    // since the audio call below is skipped on null.
                                    statusMessage = "Mic muted"
                                    cameraState.value?.disableAudio()
                                } else {
                                    // Unmuting re-enables audio on the current camera. Mute state
                                    // is not reapplied when cameraState later changes to another
                                    // camera.
                                    statusMessage = "Mic unmuted"
                                    cameraState.value?.enableAudio()
                                }
                            },

                            // 2. Flash: Calls handler on click
                            isFlashOn = isFlashOn,
                            onFlashChange = { flashOn ->
                                isFlashOn = flashOn
                                if (flashOn) cameraState.value?.enableLantern() else cameraState.value?.disableLantern()
                                statusMessage = if (flashOn) "Flash ON" else "Flash OFF"
                            },

                            // 3. Streaming state
                            isStreaming = isStreaming,

                            streamUrl = fullRtmpUrl,

                            // 4. Switch Camera: No state needed
                            onSwitchCamera = { statusMessage = "Switching camera" },

                            // 5. LIVE/STOP Button
                            onStreamingToggle = { shouldStart ->
                                if (isStreaming) {
                                    // --- STOP LOGIC ---
                                    cameraState.value?.stopStream()

                                    cameraState.value?.stopStream()
                                    isStreaming = false // Set state here as this is immediate cleanup
                                    // Clearing isStreaming here cancels the timer and overlay
                                    // effects at once and resets the duration to zero, without
                                    // waiting for any callback.
                                    statusMessage = "Stream Stopped"
                                    Log.i("LiveStream", "Stream explicitly stopped")

                                } else if (fullRtmpUrl.isNotEmpty() && hasCameraPermission && cameraState.value != null) {
                                    // --- START LOGIC ---
                                    if (cameraState.value?.isStreaming == false) {
                                        // Reached only when the endpoint is known, the camera
                                        // grant is held, a camera is set and the camera itself
                                        // reports it is not streaming. Any exception from
                                        // preparing or starting is shown as a message and leaves
                                        // isStreaming false, because the flag is set only after
                                        // startStream returns.
                                        try {
                                            // Initialize video params: width, height, fps, bitrate, iFrameInterval, rotation
                                            cameraState.value?.prepareVideo(
                                                videoWidth,
                                                videoHeight,
                                                30,
                                                3_000_000,
                                                2,
                                                0
                                            )
                                            // Audio at 128 kbps with a 32000 Hz sample rate. Both
                                            // prepare calls run before startStream, which connects
                                            // to the combined URL.
                                            cameraState.value?.prepareAudio(128 * 1000, 32000, true, false, false)

                                            // Start the connection attempt
                                            cameraState.value?.startStream(fullRtmpUrl)

                                            // Set streaming to true immediately to show "STOP" button (isStreaming = true)
                                            // The connectionSuccess/connectionFailed callbacks will confirm the status.
                                            isStreaming = true
                                            // The toast says connecting. The later success
                                            // callback clears the message, and a failure replaces
                                            // it with the reason and sets isStreaming back to
                                            // false.
                                            statusMessage = "Connecting..."
                                            // Logs the base URL without the key.
                                            Log.i("LiveStream", "Attempting to start broadcasting to: $rtmpUrl")

                                        } catch (e: Exception) {
                                            statusMessage = "Failed to prepare/start: ${e.message}"
                                            Log.e("LiveStream", "Prepare failed: ${e.message}", e)
                                        }
                                    } else {
                                        // The screen's flag says idle while the camera reports a
                                        // running stream, so no second connection is opened.
                                        statusMessage = "Already Streaming"
                                    }
                                } else {
                                    // --- CANNOT START LOGIC ---
                                    // This block handles cases where fullRtmpUrl is missing or cameraState is null, etc.
                                    statusMessage = "Please wait for the camera preview to fully start."
                                }
                            }
                        )
                    } else {
                        // The news branch uses the five-argument prepareVideo with 5,000,000 bits
                        // per second and rotation 0. The sports branch uses 3,000,000 with a
                        // key-frame interval of 2.
                        LiveControlButtons(
                            // 1. Mute: Calls handler on click
                            isMuted = isMuted,
                            onMuteChange = { muted ->
                                isMuted = muted
                                if (muted) {
                                    statusMessage = "Mic muted"
                                    cameraState.value?.disableAudio()
                                } else {
                                    statusMessage = "Mic unmuted"
                                    cameraState.value?.enableAudio()
                                }
                            },

                            // 2. Flash: Calls handler on click
                            isFlashOn = isFlashOn,
                            onFlashChange = { flashOn ->
                                isFlashOn = flashOn
                                if (flashOn) cameraState.value?.enableLantern() else cameraState.value?.disableLantern()
                                statusMessage = if (flashOn) "Flash ON" else "Flash OFF"
                            },

                            // 3. Streaming state
                            isStreaming = isStreaming,

                            streamUrl = fullRtmpUrl,

                            // 4. Switch Camera: No state needed
                            onSwitchCamera = { statusMessage = "Switching camera" },

                            // 5. LIVE/STOP Button
                            onStreamingToggle = { shouldStart ->
                                if (isStreaming) {
                                    // --- STOP LOGIC ---
                                    cameraState.value?.stopStream()
                                    cameraState.value?.stopStream()
                                    isStreaming = false // Set state here as this is immediate cleanup
                                    statusMessage = "Stream Stopped"
                                    // Same immediate cleanup as the sports branch: the flag drops
                                    // at once, cancelling the timer and the overlay animation.
                                    Log.i("LiveStream", "Stream explicitly stopped")

                                } else if (fullRtmpUrl.isNotEmpty() && hasCameraPermission && cameraState.value != null) {
                                    // --- START LOGIC ---
                                    if (cameraState.value?.isStreaming == false) {
                                        // Same guard as the sports branch. An exception during
                                        // preparation shows its message and leaves isStreaming
                                        // false.
                                        try {
                                            // Initialize video params: width, height, fps, bitrate, rotation
                                            cameraState.value?.prepareVideo(
                                                videoWidth,
                                                videoHeight,
                                                30,
                                                5000 * 1000,
                                                0
                                            )
                                            cameraState.value?.prepareAudio(
                                                128 * 1000,
                                                32000,
                                                true,
                                                false,
                                                false
                                            )
                                            // Same order as the sports branch: video and audio are
                                            // prepared, then the connection is started, then the
                                            // flag is set optimistically.
                                            cameraState.value?.startStream(fullRtmpUrl)
                                            isStreaming = true
                                            statusMessage = "Connecting..."
                                            Log.i(
                                                "LiveStream",
                                                "Attempting to start broadcasting to: $rtmpUrl"
                                            )
                                        } catch (e: Exception) {
                                            statusMessage = "Failed to prepare/start: ${e.message}"
                                            Log.e("LiveStream", "Prepare failed: ${e.message}", e)
                                        }
                                    } else {
                                        statusMessage = "Already Streaming"
                                    }
                                } else {
                                    // --- CANNOT START LOGIC ---
                                    // This block handles cases where fullRtmpUrl is missing or cameraState is null, etc.
                                    statusMessage = "Please wait for the camera preview to fully start."
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

// COMPOSABLE FOR LIVE STREAM OVERLAY
@Composable
fun LiveStreamOverlay(
    title: String,
    content: String,
    scrollX: Int,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // Places the logo and LIVE badge in the top-start corner and the ticker along the bottom, on a
    // transparent box, so whatever is beneath shows through. compact picks smaller sizes and adds
    // the vertical BREAKING label. One scrollX value drives both the badge blink and the ticker
    // offset.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
    ) {
        // App Logo and LIVE Badge - Top Left (Horizontal Layout)
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(if (compact) 10.dp else 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppLogo(compact = compact)
            Spacer(modifier = Modifier.width(if (compact) 6.dp else 8.dp))
            LiveBadge(scrollX = scrollX, compact = compact)
        }

        // Vertical Breaking News label - Center Left (only in compact mode)
        if (compact) {
            VerticalBreakingBadge(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 10.dp, top = 60.dp)
            )
        }

        // Bottom Ticker with Breaking News Text
        BreakingNewsTicker(
            title = title,
            content = content,
            scrollX = scrollX,
            compact = compact,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Fits the logo drawable into a square of 35 dp in compact mode or 40 dp otherwise, keeping its
 * aspect ratio within that square.
 */
@Composable
fun AppLogo(compact: Boolean) {
    val logoSize = if (compact) 35.dp else 40.dp

    Image(
        painter = painterResource(id = R.drawable.app_logo),
        contentDescription = "App Logo",
        modifier = Modifier.size(logoSize),
        contentScale = ContentScale.Fit
    )
}

/**
 * A red gradient strip with a white dot and the word LIVE, where compact shrinks the dot, text and
 * padding. The blink comes only from scrollX, so the dot changes only when the caller passes a new
 * value.
 */
@Composable
fun LiveBadge(scrollX: Int, compact: Boolean) {
    val dotSize = if (compact) 7.dp else 8.dp
    val textSize = if (compact) 11.sp else 13.sp
    val horizontalPadding = if (compact) 8.dp else 10.dp
    val horizontalPaddingEnd = if (compact) 10.dp else 12.dp
    val verticalPadding = if (compact) 5.dp else 6.dp

    Row(
        modifier = Modifier
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFFF1E1E),
                        Color(0xFFE61212)
                    )
                )
            )
            .padding(
                start = horizontalPadding,
                top = verticalPadding,
                end = horizontalPaddingEnd,
                bottom = verticalPadding
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Alternates every 15 units. scrollX 0 to 14 gives full opacity, 15 to 29 gives 0.3, and
        // 30 to 44 is full again.
        val dotAlpha = if ((scrollX / 15) % 2 == 0) 1f else 0.3f

        Box(
            Modifier
                .size(dotSize)
                .alpha(dotAlpha)
                .background(Color.White, CircleShape)
        )
        Spacer(Modifier.width(if (compact) 5.dp else 6.dp))
        Text(
            "LIVE",
            color = Color.White,
            fontSize = textSize,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.08.sp
        )
    }
}

/**
 * A fixed 32 dp wide strip with 8 dp of vertical padding on red. The caller positions it, and
 * LiveStreamOverlay shows it only in compact mode.
 */
@Composable
fun VerticalBreakingBadge(modifier: Modifier = Modifier) {
    Text(
        "BREAKING",
        modifier = modifier
            .width(32.dp)
            .background(Color(0xFFD91F1F))
            .padding(horizontal = 0.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.05.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * A full-width red bar with a bold label, followed by the content shifted left by scrollX. The
 * label is the title, or "BREAKING NEWS:" when the title is empty. Empty content drops the
 * scrolling part, leaving only the label.
 */
@Composable
fun BreakingNewsTicker(
    title: String,
    content: String,
    scrollX: Int,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // Bar height, text size and side padding each have one value for compact mode and a larger one
    // otherwise, for example 32 dp against 40 dp of height.
    val height = if (compact) 32.dp else 40.dp
    val textSize = if (compact) 11.sp else 13.sp
    val horizontalPadding = if (compact) 10.dp else 12.dp

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(Color(0xFFD91F1F))
            .padding(horizontal = horizontalPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label
        Text(

            if (title.isEmpty()) "BREAKING NEWS:" else title,
            color = Color.White,
            fontSize = textSize,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.05.sp
        )

        Spacer(Modifier.width(if (compact) 6.dp else 8.dp))

        // Scrolling content
        if (content.isNotEmpty()) {
            val density = LocalDensity.current
            // scrollX is read as dp, turned into pixels and then back into dp for the offset, so
            // the net shift is scrollX dp to the left at any density. At scrollX 40, the text
            // starts 40 dp left of its box's start.
            val offsetPx = with(density) { scrollX.dp.toPx() }

            // Takes the width left over after the label and spacer, so the shifted text starts
            // from the right of the label.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.CenterStart
            ) {
                // Kept to one line, so long content stays in a single row that the offset moves
                // sideways.
                Text(
                    content,
                    modifier = Modifier
                        .offset(
                            x = with(density) { (-offsetPx).toDp() },
                            y = 0.dp
                        ),
                    color = Color.White,
                    fontSize = textSize,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Builds one frame of the broadcast overlay from an XML layout. It picks the landscape or portrait
 * layout by pixel size, fills in the title, content and blink state, lays the view out at exactly
 * width by height pixels, and draws it into a new bitmap of that size. Each call inflates a fresh
 * view and allocates a fresh bitmap, which is returned to the caller.
 */
fun createOverlayBitmap(
    context: Context,
    title: String,
    content: String,
    scrollX: Int,
    width: Int,
    height: Int,
    streamType: String
): Bitmap {
    // Only a strictly wider size picks landscape. 1280 by 720 goes landscape, while a square size
    // such as 720 by 720 goes portrait.
    val layoutId = if (width > height) {
        R.layout.stream_overlay_landscape
    } else {
        R.layout.stream_overlay_portrait
    }

    // Inflated with no parent, so it is measured and laid out by hand further down.
    val view = LayoutInflater.from(context).inflate(layoutId, null)

    // The title, content and dot views are used without null checks, so both layouts must define
    // these ids. The ticker container is null-checked and may be absent.
    val titleView = view.findViewById<TextView>(R.id.tvLiveTitle)
    val contentView = view.findViewById<TextView>(R.id.tvLiveContent)
    val liveDotIndicator = view.findViewById<View>(R.id.liveDotIndicator)
    val bottomTickerLayout =
        view.findViewById<View>(R.id.bottomTickerLayout)

    // --- Sports stream logic: Hide the bottom ticker if streamType is "sports" ---
    if (streamType == "sports") {
        // For sports the whole ticker container is hidden, content included, so the scroll offset
        // applied below has no visible effect there.
        bottomTickerLayout?.visibility = View.GONE
    } else {
        bottomTickerLayout?.visibility = View.VISIBLE
    }

    // Set Title
    if (title.isNotEmpty()) {
        titleView.text = title
        titleView.visibility = View.VISIBLE
    } else {
        // An empty title leaves the view visible with whatever text the layout itself defines,
        // since nothing is assigned to it.
        titleView.visibility = View.VISIBLE// Always visible
    }

    // Set Content
    if (content.isNotEmpty()) {
        contentView.text = content
        contentView.visibility = View.VISIBLE
        // Apply the scrolling effect manually, as we're rendering once
        contentView.translationX = -scrollX.toFloat()
    } else {
        // Empty content is removed from layout rather than left as blank space.
        contentView.visibility = View.GONE
    }

    // Set Blinking Animation
    liveDotIndicator.alpha = if ((scrollX / 15) % 2 == 0) 1.0f else 0.3f

    // Measure and Draw
    view.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    // The EXACTLY specs force the root to the requested pixel size, and layout must follow measure
    // before drawing. Otherwise the view would have no size and draw nothing.
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)

    // createBitmap from core-ktx defaults to ARGB_8888, so areas the layout leaves transparent
    // stay transparent in the frame.
    val bitmap = createBitmap(width, height)
    val canvas = Canvas(bitmap)
    // The view is drawn without ever being attached to a window, so only the measure, layout and
    // properties set above shape the result.
    view.draw(canvas)

    return bitmap
}
