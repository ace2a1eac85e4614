/*
 * Shows the posts returned by getReporterPosts. When the screen first appears, it fetches them
 * once through the shared Retrofit API service. It then shows a spinner, an error text, an
 * empty-list note or a scrolling list of cards, chosen from three pieces of remembered state. The
 * fetch sets either posts or errorMessage, and its finally block clears isLoading, so the screen
 * never stays on the spinner once the request ends. Navigation is handed to the caller's lambdas,
 * and a failed response whose message mentions "Unauthorized" or "login" also triggers onLogout.
 */
package com.prilelor.samachar.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilelor.samachar.model.PostItem
import com.prilelor.samachar.network.RetrofitClient
import com.prilelor.samachar.ui.theme.Background
import com.prilelor.samachar.ui.theme.BongoMaroon
import com.prilelor.samachar.ui.theme.BongoOrange
import com.prilelor.samachar.ui.theme.MediumGray
import kotlinx.coroutines.launch

/**
 * onLogout can be invoked from the load coroutine without any user action, as soon as the first
 * response comes back with a matching message.
 */
@Composable
fun MyPostsScreen(
    onBack: () -> Unit,
    onNavigateToHome: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onPostNews: () -> Unit,
    onLogout: () -> Unit,
    onPostClick: (PostItem) -> Unit
) {
    // Stays empty until a successful response replaces it. An empty list with isLoading false and
    // no error therefore means the server returned zero posts.
    var posts by remember { mutableStateOf<List<PostItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner. Only the finally block sets it false,
    // after success, failure or exception alike.
    var isLoading by remember { mutableStateOf(true) }
    // Null means no error. It is set to either the server's message or the exception text, and the
    // when block checks it before posts.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the composable, so the coroutines launched in it are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the fetch runs once on entering composition and not on recomposition.
    // Returning to the screen later composes it afresh and fetches again.
    LaunchedEffect(Unit) {
        scope.launch {
            try {
                Log.d("MyPostsScreen", "Fetching posts...")
                // Suspends until the response arrives. Any exception thrown here skips the status
                // checks and lands in the catch block.
                val response = RetrofitClient.apiService.getReporterPosts()
                Log.d("MyPostsScreen", "Response status: ${response.status}")
                Log.d("MyPostsScreen", "Response message: ${response.message}")
                Log.d("MyPostsScreen", "Total posts: ${response.total}")
                Log.d("MyPostsScreen", "Posts count: ${response.posts.size}")
                // Only a true status shows the posts. Otherwise the server's message becomes the
                // error text.
                if (response.status) {
                    posts = response.posts
                    Log.d("MyPostsScreen", "Posts loaded successfully: ${posts.size} items")
                } else {
                    errorMessage = response.message
                    Log.e("MyPostsScreen", "Error: $errorMessage")
                    // Check if it's an unauthorized error
                    if (response.message.contains("Unauthorized", ignoreCase = true) ||
                        response.message.contains("login", ignoreCase = true)) {
                        // The match ignores case, so a message such as "Please LOGIN again" also
                        // logs out. errorMessage is still set, so the error text shows if this
                        // screen remains visible.
                        onLogout()
                    }
                }
            } catch (e: Exception) {
                // Whatever the exception, this path never calls onLogout. It only records the text
                // for display, prefixed so the user can tell it is a load failure.
                errorMessage = "Failed to load posts: ${e.message}"
                Log.e("MyPostsScreen", "Exception: ${e.message}", e)
            } finally {
                isLoading = false
            }
        }
    }

    // Scaffold passes in padding for the bottom bar, and the Column below applies it so the list
    // is not hidden behind the bar.
    Scaffold(
        bottomBar = {
            AppBottomNavigation(
                selectedTab = "MyPosts",
                onNavigateToHome = onNavigateToHome,
                onNavigateToMyPosts = {},
                onNavigateToProfile = onNavigateToProfile
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onPostNews,
                containerColor = BongoOrange,
                contentColor = Color.White,
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "Post News Now",
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Background)
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The white rounded background gives the 40 dp back button a visible tile against
                // the screen's Background colour.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(40.dp)
                        .background(Color.White, RoundedCornerShape(12.dp))
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ArrowBack,
                        contentDescription = "Back",
                        tint = BongoMaroon
                    )
                }
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    text = "My Posts",
                    color = BongoMaroon,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Posts List
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Order matters here. Loading wins over an error, and an error wins over an empty
                // list, so a failed load never shows "No posts yet".
                when {
                    isLoading -> {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = BongoOrange
                        )
                    }
                    errorMessage != null -> {
                        // errorMessage is a delegated var, so Kotlin cannot smart-cast it after
                        // the null check. The elvis fallback only satisfies the non-null parameter
                        // type.
                        Text(
                            text = errorMessage ?: "Error",
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(16.dp),
                            color = Color.Red
                        )
                    }
                    posts.isEmpty() -> {
                        Text(
                            text = "No posts yet",
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(16.dp),
                            color = MediumGray,
                            fontSize = 16.sp
                        )
                    }
                    else -> {
                        // Reached only when loading has finished without an error and at least one
                        // post came back.
                        PostsList(posts, onPostClick)
                    }
                }
            }
        }
    }
}

/**
 * Lays the posts out lazily, composing only the cards on screen, with 16 dp of padding around the
 * list and 12 dp between items.
 */
@Composable
fun PostsList(
    posts: List<PostItem>,
    onPostClick: (PostItem) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each card's click lambda captures its own post, so onPostClick receives exactly the item
        // that was tapped.
        items(posts) { post ->
            PostItemCard(
                item = post,
                onClick = { onPostClick(post) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
