// Stand-in for the streaming library's camera-to-RTMP streamer, which no registry here serves. The
// camera and the encoders are a device, kept as plain state; startStream really connects to the
// URL's host and port (1935 when none is given) and reports through the ConnectChecker.
package com.pedro.library.rtmp

import android.util.Size
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.view.OpenGlView
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

/**
 * Each prepare call records its settings and always returns true, and preview, camera, torch and
 * audio calls only flip fields; unlike the library, nothing opens a camera or an encoder.
 * startStream sets isStreaming before connecting and clears it on failure. Success is reported
 * once a bare TCP socket connects within five seconds, where the library waits for an RTMP
 * handshake first.
 */
open class RtmpCamera1(openGlView: OpenGlView, private val connectChecker: ConnectChecker) {
    @Volatile var isStreaming = false
        private set
    val isRecording = false
    var isOnPreview = false
        private set
    var facing = CameraHelper.Facing.BACK
        private set
    var isLanternEnabled = false
        private set
    var isAudioMuted = false
        private set
    var filter: ImageObjectFilterRender? = null
        private set
    /** Prepared settings: width, height, fps, bitrate, iFrameInterval, rotation. */
    var videoSettings: List<Int>? = null
        private set
    /** Prepared settings: bitrate, sample rate, stereo. */
    var audioSettings: List<Any>? = null
        private set
    var streamUrl: String? = null
        private set
    val resolutionsBack: List<Size> = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))
    private var previewSize = Size(640, 480)
    @Volatile private var socket: Socket? = null

    init {
        openGlView.camera = this
    }

    fun prepareAudio(): Boolean = prepareAudio(64 * 1024, 32000, true, false, false)

    fun prepareAudio(bitrate: Int, sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        audioSettings = listOf(bitrate, sampleRate, isStereo)
        return true
    }

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int): Boolean =
        prepareVideo(width, height, fps, bitrate, 2, rotation)

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, iFrameInterval: Int, rotation: Int): Boolean {
        videoSettings = listOf(width, height, fps, bitrate, iFrameInterval, rotation)
        return true
    }

    fun startPreview() = startPreview(facing, previewSize.width, previewSize.height)

    fun startPreview(facing: CameraHelper.Facing, width: Int, height: Int) = startPreview(facing, width, height, 30)

    fun startPreview(facing: CameraHelper.Facing, width: Int, height: Int, fps: Int) {
        this.facing = facing
        previewSize = Size(width, height)
        isOnPreview = true
    }

    fun stopPreview() {
        isOnPreview = false
    }

    fun switchCamera() {
        facing = if (facing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    }

    fun enableLantern() {
        isLanternEnabled = true
    }

    fun disableLantern() {
        isLanternEnabled = false
    }

    fun enableAudio() {
        isAudioMuted = false
    }

    fun disableAudio() {
        isAudioMuted = true
    }

    fun setFilter(filterRender: ImageObjectFilterRender) {
        filter = filterRender
    }

    fun startStream(url: String) {
        streamUrl = url
        isStreaming = true
        thread(isDaemon = true, name = "rtmp-connect") {
            connectChecker.onConnectionStarted(url)
            try {
                val uri = URI(url)
                val connection = Socket()
                connection.connect(InetSocketAddress(uri.host, if (uri.port == -1) 1935 else uri.port), 5000)
                socket = connection
                connectChecker.onConnectionSuccess()
            } catch (e: Exception) {
                isStreaming = false
                connectChecker.onConnectionFailed(e.message ?: e.toString())
            }
        }
    }

    fun stopStream() {
        isStreaming = false
        socket?.close()
        socket = null
    }
}
