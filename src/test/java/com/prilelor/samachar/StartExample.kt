package com.prilelor.samachar

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pedro.library.view.OpenGlView
import com.prilelor.samachar.backend.Backend
import com.prilelor.samachar.network.RetrofitClient
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of the README's start command: starts the backend stand-in, launches the app
 * against it as a user would, and writes a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()

    private fun png(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target directory must already exist relative to the working directory, or
        // outputStream throws FileNotFoundException.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name.png")
    }


    @Test
    fun start() {
        val backend = Backend().start()
        // Set before launch, since the app reads this property when RetrofitClient initializes.
        System.setProperty(RetrofitClient.BASE_URL_PROPERTY, backend.baseUrl)
        println("backend stand-in at ${backend.baseUrl}, RTMP at ${backend.rtmpUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { main ->
            compose.showing("Election Results Live")
            png(main, "home")
            compose.onNodeWithText("My Posts").performClick()
            compose.showing("City council approves new metro line")
            png(main, "my-posts")
            compose.onNodeWithText("Profile").performClick()
            compose.showing("Total Posts")
            png(main, "profile")
        } }
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // Robolectric creates no real surface, so createSurface invokes the holder's
        // surfaceCreated callbacks itself.
        createSurface(live.findViewById<OpenGlView>(R.id.surfaceView))
        png(live, "live-activity")
        backend.stop()
    }
}
