package com.prilelor.samachar

import android.os.Looper
import android.view.SurfaceView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, for work that other threads post to it. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Plays the device's part: the preview surface of [view] is created. */
fun createSurface(view: SurfaceView) {
    val holder = shadowOf(view).fakeSurfaceHolder
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
}
