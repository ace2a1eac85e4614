package com.prilelor.samachar.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.prilelor.samachar.ui.theme.BongoOrange

/**
 * Bottom bar with the Home, My Posts and Profile tabs. selectedTab is "Home", "MyPosts" or
 * "Profile".
 */
@Composable
fun AppBottomNavigation(
    selectedTab: String,
    onNavigateToHome: () -> Unit,
    onNavigateToMyPosts: () -> Unit,
    onNavigateToProfile: () -> Unit
) {
    val colors = NavigationBarItemDefaults.colors(selectedIconColor = Color.White, indicatorColor = BongoOrange)
    NavigationBar(containerColor = Color.White) {
        NavigationBarItem(
            selected = selectedTab == "Home",
            onClick = onNavigateToHome,
            icon = { Icon(Icons.Filled.Home, contentDescription = null) },
            label = { Text("Home") },
            colors = colors
        )
        NavigationBarItem(
            selected = selectedTab == "MyPosts",
            onClick = onNavigateToMyPosts,
            icon = { Icon(Icons.Filled.Article, contentDescription = null) },
            label = { Text("My Posts") },
            colors = colors
        )
        NavigationBarItem(
            selected = selectedTab == "Profile",
            onClick = onNavigateToProfile,
            icon = { Icon(Icons.Filled.Person, contentDescription = null) },
            label = { Text("Profile") },
            colors = colors
        )
    }
}
