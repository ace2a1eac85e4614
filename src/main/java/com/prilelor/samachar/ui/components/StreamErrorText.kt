/*
 * Shows the current stream error as white 14 sp text and updates as the state changes, rendering
 * an empty string when the error is null so the slot keeps its padding.
 */
package com.prilelor.samachar.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StreamErrorText(streamError: MutableState<String?>) {
    Text(
        text = streamError.value ?: "",
        modifier = Modifier.padding(16.dp),
        color = Color.White,
        fontSize = 14.sp
    )
}
