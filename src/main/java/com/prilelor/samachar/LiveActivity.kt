/*
 * Streams the camera and microphone to an RTMP URL that the user types in, and shows a live
 * preview on an OpenGL view. onCreate wires up the buttons and then calls checkPermissions. That
 * method either asks for camera and audio access or goes straight to initCamera, and the
 * permission answer leads to initCamera or closes the activity. initCamera builds the shared,
 * nullable rtmpCamera1. Its connection callbacks switch the screen between the streaming and idle
 * states through updateUIForStreaming and resetUI, while the SurfaceHolder callbacks start and
 * stop the preview on the same object.
 */
package com.prilelor.samachar

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pedro.common.ConnectChecker
import com.pedro.library.rtmp.RtmpCamera1
import com.pedro.library.view.OpenGlView

class LiveActivity : AppCompatActivity(), SurfaceHolder.Callback {
    private lateinit var surfaceView: OpenGlView
    private lateinit var btnStartStop: Button
    private lateinit var etRtmpUrl: EditText
    private lateinit var tvLiveBadge: TextView
    /**
     * This stays null until initCamera succeeds. Every use checks it first or goes through ?., so
     * the buttons and surface callbacks do nothing before permissions are granted.
     */
    private var rtmpCamera1: RtmpCamera1? = null
    /**
     * This is read when the activity is constructed, before onCreate installs its own handler, so
     * it holds the default that was in place before. onDestroy puts it back.
     */
    private val previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Global safety net for cross-thread crashes; the main thread's own go on to the previous
        // handler, since a dead main looper could never show the dialog. Given back at destroy.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (thread == mainLooper.thread) previousCrashHandler?.uncaughtException(thread, throwable)
            else runOnUiThread {
                showErrorDialog("Uncaught Exception: ${throwable.message}\n${throwable.stackTraceToString()}")
            }
        }

        try {
            setContentView(R.layout.activity_live)

            surfaceView = findViewById(R.id.surfaceView)
            btnStartStop = findViewById(R.id.btnStartStop)
            etRtmpUrl = findViewById(R.id.etRtmpUrl)
            tvLiveBadge = findViewById(R.id.tvLiveBadge)
            val btnSwitchCamera: Button = findViewById(R.id.btnSwitchCamera)
            val btnFlash: Button = findViewById(R.id.btnFlash)

            // This flag lives only in the flash listener's closure. The button text follows it:
            // enabling the lantern sets the flag true and the label to "Flash Off".
            var isFlashOn = false
            btnSwitchCamera.setOnClickListener {
                try {
                    rtmpCamera1?.switchCamera()
                } catch (e: Exception) {
                    Toast.makeText(this, "Error switching camera", Toast.LENGTH_SHORT).show()
                }
            }

            btnFlash.setOnClickListener {
                try {
                    if (rtmpCamera1 != null) {
                        if (isFlashOn) {
                            rtmpCamera1!!.disableLantern()
                            isFlashOn = false
                            btnFlash.text = "Flash On"
                        } else {
                            rtmpCamera1!!.enableLantern()
                            isFlashOn = true
                            btnFlash.text = "Flash Off"
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error toggling flash: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            btnStartStop.setOnClickListener {
                // The check runs on the untrimmed text. The trim happens only when the URL is
                // passed to startStream below.
                if (etRtmpUrl.text.isNullOrEmpty()) {
                    Toast.makeText(this, "Rtmp URL cannot be empty", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (rtmpCamera1 != null) {
                    if (!rtmpCamera1!!.isStreaming) {
                        // Audio and video are prepared only when no recording is active.
                        // prepareAudio runs first, and if it returns false the short-circuit ||
                        // skips prepareVideo.
                        if (!rtmpCamera1!!.isRecording) {
                            // The video settings are 1280x720 at 30 fps, a bitrate of 2,500,000
                            // bps (2.5 Mbps) and rotation 0.
                            if (!rtmpCamera1!!.prepareAudio() || !rtmpCamera1!!.prepareVideo(1280, 720, 30, 2500000, 0)) {
                                Toast.makeText(this, "Error preparing stream, check permissions", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                        }
                        // This only starts the connection. The button and badge change to the
                        // streaming look later, in onConnectionSuccess.
                        rtmpCamera1!!.startStream(etRtmpUrl.text.toString().trim())
                    } else {
                        // Stopping asks for confirmation first. Choosing Yes stops the stream and
                        // resets the UI right away, without waiting for a connection callback.
                        AlertDialog.Builder(this)
                            .setTitle("End Live Stream")
                            .setMessage("Are you sure you want to stop the live stream?")
                            .setPositiveButton("Yes") { _, _ ->
                                rtmpCamera1!!.stopStream()
                                resetUI()
                            }
                            .setNegativeButton("No", null)
                            .show()
                    }
                }
            }

            // This runs last so that all listeners exist before the camera does. initCamera may
            // run now, or later from onRequestPermissionsResult.
            checkPermissions()
        } catch (e: Exception) {
            // Any setup failure ends up here, including a layout that lacks one of the looked-up
            // ids. Pressing OK on the dialog closes the activity.
            showErrorDialog("onCreate Error: ${e.message}\n${e.stackTraceToString()}")
        }
    }

    /**
     * Called from ConnectChecker callbacks, so the view changes go through runOnUiThread. If the
     * caller is already on the main thread, they run immediately.
     */
    private fun updateUIForStreaming() {
        runOnUiThread {
            tvLiveBadge.visibility = View.VISIBLE
            btnStartStop.text = "Stop Live"
            btnStartStop.setBackgroundColor(android.graphics.Color.RED)
            etRtmpUrl.isEnabled = false
        }
    }

    private fun resetUI() {
        runOnUiThread {
            tvLiveBadge.visibility = View.GONE
            btnStartStop.text = "Start Stream"
            // This restores the idle colour, undoing the red set by updateUIForStreaming.
            btnStartStop.setBackgroundColor(ContextCompat.getColor(this, R.color.purple_500))
            etRtmpUrl.isEnabled = true
        }
    }

    private fun initCamera() {
        try {
            // The connection callbacks post each toast through runOnUiThread. updateUIForStreaming
            // and resetUI do their own posting.
            rtmpCamera1 = RtmpCamera1(surfaceView, object : ConnectChecker {
                override fun onConnectionStarted(url: String) {
                    runOnUiThread { Toast.makeText(this@LiveActivity, "Connection Started", Toast.LENGTH_SHORT).show() }
                }

                override fun onConnectionSuccess() {
                    runOnUiThread { Toast.makeText(this@LiveActivity, "Connection Success", Toast.LENGTH_SHORT).show() }
                    updateUIForStreaming()
                }

                override fun onConnectionFailed(reason: String) {
                    runOnUiThread {
                        Toast.makeText(this@LiveActivity, "Connection Failed: $reason", Toast.LENGTH_SHORT).show()
                        // Stopping here clears isStreaming, so the next Start tap prepares and
                        // connects again instead of showing the stop dialog.
                        if (rtmpCamera1 != null) {
                            rtmpCamera1!!.stopStream()
                        }
                        resetUI()
                    }
                }

                // Bitrate updates are ignored.
                override fun onNewBitrate(bitrate: Long) {}

                override fun onDisconnect() {
                    runOnUiThread { Toast.makeText(this@LiveActivity, "Disconnected", Toast.LENGTH_SHORT).show() }
                    resetUI()
                }

                override fun onAuthError() {
                    runOnUiThread { Toast.makeText(this@LiveActivity, "Auth Error", Toast.LENGTH_SHORT).show() }
                    resetUI()
                }

                override fun onAuthSuccess() {
                    runOnUiThread { Toast.makeText(this@LiveActivity, "Auth Success", Toast.LENGTH_SHORT).show() }
                }
            })
            // The surface callback is registered only after rtmpCamera1 exists. Before that, the
            // preview callbacks find null and do nothing. A surface made before that (the camera is
            // set up after the permission answer) gets no surfaceCreated, so its preview starts here.
            surfaceView.holder.addCallback(this)
            if (surfaceView.holder.surface?.isValid == true) surfaceCreated(surfaceView.holder)
        } catch (e: Exception) {
            // If the RtmpCamera1 constructor throws, rtmpCamera1 stays null and the preview
            // callbacks remain no-ops.
            showErrorDialog("Error initializing camera: ${e.message}")
        }
    }

    private fun showErrorDialog(message: String) {
        // Pressing OK finishes the activity, so every error reported here closes the screen once
        // acknowledged.
        AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> finish() }
            .show()
    }

    /**
     * As soon as any one permission is missing, both are requested together. Request code 1 must
     * match the check in onRequestPermissionsResult.
     */
    private fun checkPermissions() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 1)
                return
            }
        }
        initCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single denied entry closes the activity, and so does any other request code.
        if (requestCode == 1) {
            var allGranted = true
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false
                    break
                }
            }
            if (allGranted) {
                initCamera()
            } else {
                Toast.makeText(this, "Permissions required for streaming", Toast.LENGTH_LONG).show()
                finish()
            }
        } else {
            Toast.makeText(this, "Permissions required for streaming", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The handler captured at construction is put back only here, after super.onDestroy.
        Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler)
    }

    /**
     * A new surface starts the preview. With no camera yet this does nothing, and the existing
     * comment in initCamera covers that case.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            rtmpCamera1?.startPreview()
        } catch (e: Exception) {
            showErrorDialog("SurfaceCreated Error: ${e.message}")
        }
    }

    /**
     * The preview is restarted on every format or size change. Failures here are swallowed,
     * whereas surfaceCreated shows the error dialog.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        try {
            if (rtmpCamera1 != null) {
                rtmpCamera1!!.startPreview()
            }
        } catch (e: Exception) {
            // Handle silently
        }
    }

    /**
     * The stream is stopped before the preview because the surface is going away. The button and
     * badge are not reset here.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try {
            if (rtmpCamera1 != null) {
                if (rtmpCamera1!!.isStreaming) {
                    rtmpCamera1!!.stopStream()
                }
                rtmpCamera1!!.stopPreview()
            }
        } catch (e: Exception) {
            // Handle silently
        }
    }
}
