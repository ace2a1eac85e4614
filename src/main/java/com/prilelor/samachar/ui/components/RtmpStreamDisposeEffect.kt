/*
 * Compose disposable-effect cleanup for an RTMP camera: it detaches the lifecycle observer first,
 * then stops the stream and preview of whichever camera the shared state holds at that moment.
 */
package com.prilelor.samachar.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pedro.library.rtmp.RtmpCamera1

class RtmpStreamDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val rtmpCamera1State: MutableState<RtmpCamera1?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The state is read again for each call, and a null value skips both stop calls.
        rtmpCamera1State.value?.stopStream()
        rtmpCamera1State.value?.stopPreview()
    }

}
