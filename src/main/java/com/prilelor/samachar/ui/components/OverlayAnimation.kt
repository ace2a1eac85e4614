/*
 * Scrolls a breaking-news overlay across a live stream by redrawing a bitmap each frame and
 * handing it to an image filter, for as long as the coroutine is active and the camera is
 * streaming.
 */
package com.prilelor.samachar.ui.components

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.library.rtmp.RtmpCamera1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun runOverlayAnimation(
    scope: CoroutineScope,
    context: Context,
    streamType: String,
    watermarkFilter: ImageObjectFilterRender,
    cameraWidth: MutableState<Int>,
    cameraHeight: MutableState<Int>,
    breakingNewsContent: MutableState<String>,
    rtmpCamera1: MutableState<RtmpCamera1?>,
    breakingNewsTitle: MutableState<String>
) {
    val width = cameraWidth.value
    val height = cameraHeight.value
    // Text width is estimated at 25 px per character and fixed at the start, so a 40-character
    // headline on a 1280-wide frame gives 1000 and a wrap point of 2380.
    val textWidth = (breakingNewsContent.value.length * 25)
    val totalWidth = width + textWidth + 100
    
    var scrollOffset = 0f
    val scrollSpeed = 4f
    
    while (scope.isActive && rtmpCamera1.value?.isStreaming == true) {
        try {
            val filterBmp = createOverlayBitmap(
                context,
                breakingNewsTitle.value,
                breakingNewsContent.value,
                scrollOffset.toInt(),
                width,
                height,
                streamType
            )
            
            watermarkFilter.setImage(filterBmp)
            scrollOffset += scrollSpeed
            
            // Past the wrap point the offset restarts at minus the frame width, so the ticker
            // begins its run again.
            if (scrollOffset > totalWidth) {
                scrollOffset = -width.toFloat()
            }
            
            delay(33)
        } catch (e: Exception) {
            Log.e("LiveStream", "Overlay animation error: ${e.message}")
            break
        }
    }
}
