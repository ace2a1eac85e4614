package com.prilelor.samachar.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilelor.samachar.ui.theme.BongoOrange

/**
 * The live screen's controls: mute, flash, switch camera and LIVE/STOP. Each control reports the
 * state it asks for; LIVE/STOP passes true to start and false to stop.
 */
@Composable
fun LiveControlButtons(
    isMuted: Boolean,
    onMuteChange: (Boolean) -> Unit,
    isFlashOn: Boolean,
    onFlashChange: (Boolean) -> Unit,
    isStreaming: Boolean,
    streamUrl: String,
    onSwitchCamera: () -> Unit,
    onStreamingToggle: (Boolean) -> Unit
) {
    val buttonModifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape)
    Column(
        modifier = Modifier.fillMaxHeight().padding(8.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconButton(onClick = { onMuteChange(!isMuted) }, modifier = buttonModifier) {
            Icon(
                if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                contentDescription = if (isMuted) "Unmute" else "Mute",
                tint = Color.White
            )
        }
        IconButton(onClick = { onFlashChange(!isFlashOn) }, modifier = buttonModifier) {
            FlashIcon(remember(isFlashOn) { mutableStateOf(isFlashOn) })
        }
        IconButton(onClick = onSwitchCamera, modifier = buttonModifier) {
            Icon(Icons.Filled.Cameraswitch, contentDescription = "Switch camera", tint = Color.White)
        }
        Button(
            onClick = { onStreamingToggle(!isStreaming) },
            colors = ButtonDefaults.buttonColors(containerColor = if (isStreaming) Color.Red else BongoOrange)
        ) {
            Text(if (isStreaming) "STOP" else "LIVE", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
