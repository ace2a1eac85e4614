package com.prilelor.samachar.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilelor.samachar.model.BannerItem
import com.prilelor.samachar.ui.theme.BongoMaroon

/**
 * Content of a banner card: its title and subtitle.
 */
fun HomeScreenBannerContent(item: BannerItem): @Composable ColumnScope.() -> Unit = {
    Text(
        item.title,
        modifier = Modifier.background(BongoMaroon).padding(16.dp),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
    Text(item.subtitle, modifier = Modifier.fillMaxSize().padding(16.dp), fontSize = 14.sp)
}
