package com.prilelor.samachar.ui.components

import com.pedro.common.ConnectChecker
import com.pedro.library.rtmp.RtmpCamera1
import com.pedro.library.view.OpenGlView

/**
 * RtmpCamera1 that can be asked to start its preview and say whether it runs.
 */
class StatefulRtmpCamera1(openGlView: OpenGlView, connectChecker: ConnectChecker) :
    RtmpCamera1(openGlView, connectChecker) {

    fun prepareCamera(): Boolean {
        if (!isOnPreview) startPreview()
        return isOnPreview
    }
}
