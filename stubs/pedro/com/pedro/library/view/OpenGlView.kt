// Stand-in for the streaming library's camera preview view: a plain SurfaceView, usable from a
// layout and from code. The real one renders the camera through OpenGL; here the camera is a device.
package com.pedro.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import com.pedro.library.rtmp.RtmpCamera1

class OpenGlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs) {
    /** The camera that draws on this view, for a host that plays the device's part. */
    var camera: RtmpCamera1? = null
}
