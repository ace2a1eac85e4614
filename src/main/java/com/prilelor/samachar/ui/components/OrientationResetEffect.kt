/*
 * Cleanup for a Compose disposable effect: when disposed, it returns the hosting activity to
 * portrait orientation.
 */
package com.prilelor.samachar.ui.components

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class OrientationResetEffect(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity makes this a no-op.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
