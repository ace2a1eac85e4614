/*
 * The categories are fetched once when the screen enters composition. The user then picks one
 * chip, fills the three text fields and picks an image through the system content picker, which
 * stores its uri and display name. Submit is enabled only with a category and a thumbnail chosen
 * and no send running. It reads the whole image off the main thread and sends four text parts plus
 * the file part. On success it shows a toast and calls onPosted; otherwise the red message shows
 * why. That one message state also carries category loading errors.
 */
package com.prilelor.samachar.ui.components

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilelor.samachar.model.Category
import com.prilelor.samachar.network.RetrofitClient
import com.prilelor.samachar.ui.theme.Background
import com.prilelor.samachar.ui.theme.BongoMaroon
import com.prilelor.samachar.ui.theme.BongoOrange
import com.prilelor.samachar.ui.theme.MediumGray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The form for a new post: category, title, both descriptions and a thumbnail picked from the
 * device, sent as one multipart request. A refused post keeps the form and shows why.
 */
@Composable
fun PostNewsScreen(onBack: () -> Unit, onPosted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays empty if loading fails, so no chips are drawn, category stays null and Submit can
    // never be enabled.
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var category by remember { mutableStateOf<Category?>(null) }
    var title by remember { mutableStateOf("") }
    var shortDesc by remember { mutableStateOf("") }
    var fullDesc by remember { mutableStateOf("") }
    // Set together with fileName only in the picker callback, so the two always describe the same
    // pick.
    var thumbnail by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf("") }
    // null hides the red text; each send clears it before it starts.
    var message by remember { mutableStateOf<String?>(null) }
    var isSending by remember { mutableStateOf(false) }
    // GetContent hands back null when the user cancels, and the earlier pick is then kept.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            thumbnail = uri
            fileName = displayName(context, uri)
        }
    }

    // The Unit key runs this once per entry into composition; leaving and coming back refetches,
    // and the remembered form state is lost as well.
    LaunchedEffect(Unit) {
        try {
            val response = RetrofitClient.apiService.getCategories()
            // A response with status false puts the server's message in the red text instead of
            // filling the chips.
            if (response.status) categories = response.categories else message = response.message
        } catch (e: Exception) {
            message = "Failed to load categories: ${e.message}"
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(40.dp)
                    .background(Color.White, RoundedCornerShape(12.dp))
            ) {
                Icon(Icons.Outlined.ArrowBack, contentDescription = "Back", tint = BongoMaroon)
            }
            Spacer(modifier = Modifier.width(16.dp))
            Text("Post News", color = BongoMaroon, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        Text("Category", color = MediumGray, fontSize = 13.sp)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            categories.forEach {
                // A chip is selected when its item equals the chosen category. Tapping only
                // assigns, so a second tap on the same chip never clears the choice.
                FilterChip(selected = it == category, onClick = { category = it }, label = { Text(it.name) })
            }
        }
        // One modifier shared by the three fields and the Submit button so they all take the full
        // width.
        val field = Modifier.fillMaxWidth()
        OutlinedTextField(title, { title = it }, field, label = { Text("Title") })
        OutlinedTextField(shortDesc, { shortDesc = it }, field, label = { Text("Short description") })
        OutlinedTextField(fullDesc, { fullDesc = it }, field, label = { Text("Full description") }, minLines = 4)
        // The MIME filter limits the picker to images of any subtype.
        OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Pick thumbnail") }
        if (fileName.isNotEmpty()) Text(fileName, color = MediumGray)
        message?.let { Text(it, color = Color.Red) }
        Button(
            onClick = {
                // The button is only enabled once both are chosen.
                val chosen = category ?: return@Button
                val uri = thumbnail ?: return@Button
                isSending = true
                message = null
                // Main, so the toast and the navigation run on the main thread even where the
                // composition's own effect dispatcher is not (as under Compose UI tests).
                scope.launch(Dispatchers.Main) {
                    try {
                        // Every text part is sent as text/plain, including the category id, which
                        // is turned into a string.
                        val text = "text/plain".toMediaType()
                        val bytes = withContext(Dispatchers.IO) {
                            // The whole file is read into memory. If the resolver returns no
                            // stream, the !! throws, and the catch below shows that as a failed
                            // post; use closes the stream in every case.
                            context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                        }
                        // When the resolver reports no MIME type, type is null and the file part
                        // goes out without a content type.
                        val type = context.contentResolver.getType(uri)?.toMediaTypeOrNull()
                        // The arguments are positional and must stay in the order addNews
                        // declares: title, category id, short description, full description,
                        // thumbnail.
                        val response = RetrofitClient.apiService.addNews(
                            title.toRequestBody(text),
                            chosen.id.toString().toRequestBody(text),
                            shortDesc.toRequestBody(text),
                            fullDesc.toRequestBody(text),
                            MultipartBody.Part.createFormData("thumbnail", fileName, bytes.toRequestBody(type))
                        )
                        if (response.status) {
                            // This screen is left at once, so the message goes out as a toast.
                            Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                            // Called after the toast, which uses the context, so the toast still
                            // appears once this screen is left.
                            onPosted()
                        } else {
                            message = response.message
                        }
                    } catch (e: Exception) {
                        // Any failure, from reading the file to the request itself, keeps the form
                        // filled in and shows the exception's message.
                        message = "Failed to post news: ${e.message}"
                    } finally {
                        // Runs on every path, so after a refusal or an error the button is enabled
                        // again for another try.
                        isSending = false
                    }
                }
            },
            enabled = !isSending && category != null && thumbnail != null,
            modifier = field,
            colors = ButtonDefaults.buttonColors(containerColor = BongoOrange)
        ) {
            // The label shows while the request runs, during which the button is disabled.
            Text(if (isSending) "Sending..." else "Submit News")
        }
    }
}

/** The picked file's name as the resolver gives it, else the uri's last path segment. */
private fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        // Column 0 is DISPLAY_NAME because it is the only column asked for. A null cursor, an
        // empty cursor or a null name falls through to the last path segment, and then to
        // "thumbnail".
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "thumbnail"
