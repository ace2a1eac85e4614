package com.prilelor.samachar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.prilelor.samachar.model.PostItem
import com.prilelor.samachar.network.RetrofitClient
import com.prilelor.samachar.ui.components.HomeScreen
import com.prilelor.samachar.ui.components.LiveStreamScreen
import com.prilelor.samachar.ui.components.MyPostsScreen
import com.prilelor.samachar.ui.components.OrientationResetEffect
import com.prilelor.samachar.ui.components.PostDetailScreen
import com.prilelor.samachar.ui.components.PostNewsScreen
import com.prilelor.samachar.ui.components.ProfileScreen

/**
 * Launcher activity: sets up the network client and shows the screens, switching between them by
 * plain state. Back from any screen leads to Home.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RetrofitClient.initialize(this)
        setContent { MaterialTheme { SamacharApp() } }
    }
}

@Composable
fun SamacharApp() {
    val context = LocalContext.current
    var screen by remember { mutableStateOf("Home") }
    var openPost by remember { mutableStateOf<PostItem?>(null) }
    val toHome = { screen = "Home" }
    val toMyPosts = { screen = "MyPosts" }
    val toProfile = { screen = "Profile" }

    BackHandler(enabled = screen != "Home", onBack = toHome)
    when (screen) {
        "MyPosts" -> MyPostsScreen(
            onBack = toHome,
            onNavigateToHome = toHome,
            onNavigateToProfile = toProfile,
            onPostNews = { screen = "PostNews" },
            onLogout = {
                RetrofitClient.clearCookies()
                screen = "Home"
            },
            onPostClick = {
                openPost = it
                screen = "Post"
            }
        )
        "Post" -> PostDetailScreen(openPost!!, onBack = toMyPosts)
        "Profile" -> ProfileScreen(onNavigateToHome = toHome, onNavigateToMyPosts = toMyPosts)
        "PostNews" -> PostNewsScreen(onBack = toMyPosts, onPosted = toMyPosts)
        "LiveNews", "LiveSports" -> {
            // Created before the live screen, so it is disposed after it and portrait wins.
            DisposableEffect(Unit) { OrientationResetEffect(context as? Activity) }
            LiveStreamScreen(streamType = if (screen == "LiveNews") "news" else "sports", onBack = toHome)
        }
        else -> HomeScreen(
            onOpenLiveNews = { screen = "LiveNews" },
            onOpenLiveSports = { screen = "LiveSports" },
            onOpenLiveActivity = { context.startActivity(Intent(context, LiveActivity::class.java)) },
            onNavigateToMyPosts = toMyPosts,
            onNavigateToProfile = toProfile
        )
    }
}
