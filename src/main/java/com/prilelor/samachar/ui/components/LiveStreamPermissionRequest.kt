/*
 * Asks for camera and microphone access before streaming, launching the system request only when
 * at least one of the two is not yet granted.
 */
package com.prilelor.samachar.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

suspend fun requestLiveStreamPermissions(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    val cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
    val audioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
    
    // If either grant is missing, both permissions are requested together, and the results arrive
    // in the launcher's callback rather than being returned here.
    if (cameraPermission != PackageManager.PERMISSION_GRANTED ||
        audioPermission != PackageManager.PERMISSION_GRANTED
    ) {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
        )
    }
}
