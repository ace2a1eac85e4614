// Stand-in for the streaming library's camera helper: only the facing the app names.
package com.pedro.encoder.input.video

class CameraHelper {
    enum class Facing { BACK, FRONT }
}
