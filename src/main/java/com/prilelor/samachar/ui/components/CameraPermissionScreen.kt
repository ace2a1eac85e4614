package com.prilelor.samachar.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prilelor.samachar.ui.theme.BongoOrange

/**
 * Shown in place of the camera while camera or microphone access is missing.
 */
@Composable
fun CameraPermissionScreen(
    onPermissionGranted: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Camera and microphone permission required", color = Color.White, textAlign = TextAlign.Center)
        Button(onClick = onPermissionGranted, colors = ButtonDefaults.buttonColors(containerColor = BongoOrange)) {
            Text("Grant", color = Color.White)
        }
        TextButton(onClick = onBack) { Text("Back", color = Color.White) }
    }
}
