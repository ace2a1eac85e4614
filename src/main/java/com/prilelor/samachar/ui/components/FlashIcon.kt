/*
 * Draws a star icon tinted by a shared flash flag, orange while the flag is true and white while
 * it is false.
 */
package com.prilelor.samachar.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.prilelor.samachar.ui.theme.BongoOrange

@Composable
fun FlashIcon(isFlashOn: MutableState<Boolean>) {
    // Reading the value here recomposes the icon whenever the caller flips the flag.
    Icon(
        imageVector = Icons.Default.Star,
        contentDescription = "Flash",
        tint = if (isFlashOn.value) BongoOrange else Color.White
    )
}
