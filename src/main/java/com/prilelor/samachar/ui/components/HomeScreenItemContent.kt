/*
 * Renders one banner card for a lazy list row. The instance holds the banner list and a Context,
 * and invoking it with an index builds a fixed-size, rounded, elevated card whose click handler
 * and content both come from that banner.
 */
package com.prilelor.samachar.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prilelor.samachar.model.BannerItem

class HomeScreenItemContent(private val items: List<BannerItem>, private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        val cardModifier = Modifier
            .width(320.dp)
            .height(160.dp)
        // Keyed on item and context, so recompositions reuse the same handler until either
        // changes.
        val onBannerClick = remember(item, context) { HomeScreenBannerClick(item, context) }
        Card(
            modifier = cardModifier.clickable(onClick = onBannerClick),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            shape = RoundedCornerShape(16.dp),
            content = HomeScreenBannerContent(item)
        )
    }
}
