package com.prilelor.samachar.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilelor.samachar.model.BannerItem
import com.prilelor.samachar.network.RetrofitClient
import com.prilelor.samachar.ui.theme.Background
import com.prilelor.samachar.ui.theme.BongoMaroon
import com.prilelor.samachar.ui.theme.BongoOrange

/**
 * Home: the banners in a horizontal row, and the entries to the live broadcasts.
 */
@Composable
fun HomeScreen(
    onOpenLiveNews: () -> Unit,
    onOpenLiveSports: () -> Unit,
    onOpenLiveActivity: () -> Unit,
    onNavigateToMyPosts: () -> Unit,
    onNavigateToProfile: () -> Unit
) {
    val context = LocalContext.current
    var banners by remember { mutableStateOf<List<BannerItem>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            banners = RetrofitClient.apiService.getBanners().banners
        } catch (e: Exception) {
            errorMessage = "Failed to load banners: ${e.message}"
        }
    }
    // The row reads this plain list, not the state, so its size and its items always agree.
    val shown = banners
    val itemContent = remember(shown, context) { HomeScreenItemContent(shown, context) }

    Scaffold(
        bottomBar = {
            AppBottomNavigation(
                selectedTab = "Home",
                onNavigateToHome = {},
                onNavigateToMyPosts = onNavigateToMyPosts,
                onNavigateToProfile = onNavigateToProfile
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Background)
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                "Samachar",
                modifier = Modifier.padding(16.dp),
                color = BongoMaroon,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(shown.size) { index -> itemContent(this, index) }
            }
            errorMessage?.let { Text(it, modifier = Modifier.padding(16.dp), color = Color.Red) }
            val entry = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            val colors = ButtonDefaults.buttonColors(containerColor = BongoOrange)
            Button(onClick = onOpenLiveNews, modifier = entry, colors = colors) { Text("Live News Broadcast") }
            Button(onClick = onOpenLiveSports, modifier = entry, colors = colors) { Text("Live Sports Broadcast") }
            Button(onClick = onOpenLiveActivity, modifier = entry, colors = colors) { Text("Stream to an RTMP URL") }
        }
    }
}
