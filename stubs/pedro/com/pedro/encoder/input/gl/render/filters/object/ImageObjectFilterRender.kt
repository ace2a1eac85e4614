// Stand-in for the streaming library's image overlay filter: it keeps the last image set, which the
// camera stand-in would draw over each frame of the stream.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap

class ImageObjectFilterRender {
    var image: Bitmap? = null
        private set

    fun setImage(bitmap: Bitmap) {
        image = bitmap
    }
}
