/*
 * Draws one post as a full-screen scrolling column: a back button, the title, one line joining
 * publish date and status, then the description. The caller supplies the post and decides what
 * back does, and nothing here is fetched or remembered.
 */
package com.prilelor.samachar.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilelor.samachar.model.PostItem
import com.prilelor.samachar.ui.theme.Background
import com.prilelor.samachar.ui.theme.BongoMaroon
import com.prilelor.samachar.ui.theme.MediumGray

/**
 * One of the reporter's posts: title, date, status and full description.
 */
@Composable
fun PostDetailScreen(post: PostItem, onBack: () -> Unit) {
    // background comes before verticalScroll so it fills the whole screen, and padding after it so
    // the 16dp margin scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Outlined.ArrowBack, contentDescription = "Back", tint = BongoMaroon)
        }
        Text(post.title, color = BongoMaroon, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Both values are shown exactly as the post holds them, separated by a middle dot, with no
        // date formatting.
        Text("${post.publish_date} · ${post.status}", color = MediumGray)
        // Falls back to the short description, then to an empty string, so a post with neither
        // still draws an empty text.
        Text(post.full_description ?: post.short_description ?: "", fontSize = 16.sp)
    }
}
