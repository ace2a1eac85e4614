/*
 * Loads the reporter's profile once through RetrofitClient.apiService.getReporterProfile and
 * renders it in a scrolling column above the app's bottom bar. Three remembered states carry the
 * result from the LaunchedEffect to the body: the profile, a loading flag and an error message.
 * The body picks one view from them in a fixed order. It shows a spinner while loading, the error
 * text when no profile arrived, and otherwise the name, labelled detail lines and a row of
 * post-count cards drawn by the two private helpers.
 */
package com.prilelor.samachar.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilelor.samachar.model.ProfileData
import com.prilelor.samachar.network.RetrofitClient
import com.prilelor.samachar.ui.theme.Background
import com.prilelor.samachar.ui.theme.BongoMaroon
import com.prilelor.samachar.ui.theme.BongoOrange
import com.prilelor.samachar.ui.theme.MediumGray

/**
 * The reporter's profile: details and post counts, loaded once when the screen opens.
 */
@Composable
fun ProfileScreen(
    onNavigateToHome: () -> Unit,
    onNavigateToMyPosts: () -> Unit
) {
    // Set only from a successful response; staying null once loading ends is what sends the body
    // to the error branch.
    var profile by remember { mutableStateOf<ProfileData?>(null) }
    // Starts true so the first frame shows the spinner; only the finally block clears it.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the request once while the screen stays in composition; recompositions
    // caused by the state writes below do not repeat it.
    LaunchedEffect(Unit) {
        try {
            // A thrown failure goes to the catch; a returned response with a false status is
            // handled by the branch below.
            val response = RetrofitClient.apiService.getReporterProfile()
            // A true status without data is shown like a refusal, with the server's message.
            if (response.status && response.data != null) profile = response.data
            else errorMessage = response.message
        } catch (e: Exception) {
            errorMessage = "Failed to load profile: ${e.message}"
        } finally {
            // Runs on success, refusal and exception alike, so the spinner is cleared however the
            // call ends.
            isLoading = false
        }
    }

    Scaffold(
        bottomBar = {
            AppBottomNavigation(
                selectedTab = "Profile",
                onNavigateToHome = onNavigateToHome,
                onNavigateToMyPosts = onNavigateToMyPosts,
                onNavigateToProfile = {}
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Background)
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Profile", color = BongoMaroon, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // A by-delegated var cannot be smart-cast, so the value is read into a local whose
            // non-null check holds in the else branch.
            val shown = profile
            // isLoading is tested first, so a null profile during loading shows the spinner rather
            // than an error.
            when {
                isLoading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = BongoOrange
                )
                // Falls back to a generic word when errorMessage holds null.
                shown == null -> Text(errorMessage ?: "Error", color = Color.Red)
                else -> {
                    Text(shown.full_name, color = BongoMaroon, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // ProfileLine takes nullable values and shows a dash for any that is null.
                    ProfileLine("Email", shown.email)
                    ProfileLine("Mobile", shown.mobile)
                    ProfileLine("Address", shown.address)
                    ProfileLine("Joined", shown.joined)
                    ProfileLine("Account status", shown.account_status)
                    // Each card has weight 1f, so the three split what is left after two 8 dp gaps
                    // equally: a 379 dp row gives each about 121 dp.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StatCard("Total Posts", shown.stats.total_posts, Modifier.weight(1f))
                        StatCard("Approved", shown.stats.approved_posts, Modifier.weight(1f))
                        StatCard("Pending", shown.stats.pending_posts, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Label above value; a null value is shown as a dash.
 */
@Composable
private fun ProfileLine(label: String, value: String?) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = MediumGray, fontSize = 13.sp)
        Text(value ?: "-", fontSize = 16.sp)
    }
}

/**
 * The caller's modifier carries the Row weight, so the card's width is set by the row, not by its
 * own content.
 */
@Composable
private fun StatCard(label: String, count: Int, modifier: Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(count.toString(), color = BongoOrange, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, color = MediumGray, fontSize = 13.sp)
        }
    }
}
