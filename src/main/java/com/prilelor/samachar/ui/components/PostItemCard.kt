/*
 * Renders one post as a white card with rounded corners whose whole surface takes the click, with
 * title, publish date and status stacked in a padded column. It holds no state; the caller owns
 * the list and what a click opens.
 */
package com.prilelor.samachar.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilelor.samachar.model.PostItem
import com.prilelor.samachar.ui.theme.BongoMaroon
import com.prilelor.samachar.ui.theme.BongoOrange
import com.prilelor.samachar.ui.theme.MediumGray

/**
 * One post in My Posts: title, publish date and status ("Published" in green, any other in
 * orange).
 */
@Composable
fun PostItemCard(
    item: PostItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable is chained onto the caller's modifier, so any size or padding the caller passes
    // also applies to the click area.
    Card(
        modifier = modifier.clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(item.title, color = BongoMaroon, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The date string is shown unformatted.
            Text(item.publish_date, color = MediumGray, fontSize = 13.sp)
            // The status match is exact and case-sensitive, so "published" or a value with
            // trailing spaces takes the orange colour.
            Text(
                item.status,
                color = if (item.status == "Published") Color(0xFF018786) else BongoOrange,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
