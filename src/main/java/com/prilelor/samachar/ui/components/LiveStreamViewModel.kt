/*
 * setEvent launches one coroutine in the view model scope that fetches the live links of the given
 * type, keeps the one whose id matches, and publishes the event and the joined stream address
 * through two state flows, while a third flow is true for as long as the request runs. Callers
 * only observe the read-only flows. No value is cleared before a new call, so a failed request
 * leaves the previous event and key in place.
 */
package com.prilelor.samachar.ui.components

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prilelor.samachar.model.LiveEvent
import com.prilelor.samachar.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Loads the live event of one type and id, and its stream key joined to its RTMP server URL (the
 * URL the stream is sent to), from the live links.
 */
class LiveStreamViewModel : ViewModel() {
    private val _event = MutableStateFlow<LiveEvent?>(null)
    val event: StateFlow<LiveEvent?> = _event
    private val _streamKey = MutableStateFlow<String?>(null)
    val streamKey: StateFlow<String?> = _streamKey
    private val _streamUrlLoading = MutableStateFlow(false)
    val streamUrlLoading: StateFlow<Boolean> = _streamUrlLoading

    fun setEvent(eventId: String, streamType: String) {
        viewModelScope.launch {
            _streamUrlLoading.value = true
            try {
                // When no link has this id, link is null and both the event and the stream key
                // below become null.
                val link = RetrofitClient.apiService.getLiveLinkByType(streamType).firstOrNull { it.id == eventId }
                _event.value = link?.let {
                    // The fifth argument is true when the URL or the key is null or empty, the
                    // same test that withholds the stream key below.
                    LiveEvent(it.id, null, null, streamType, it.rtmpUrl.isNullOrEmpty() || it.rtmpKey.isNullOrEmpty(), null, null)
                }
                // removeSuffix drops one trailing slash so the join never doubles it: a URL of
                // "server/" and a key of "k" give "server/k".
                _streamKey.value = link?.takeUnless { it.rtmpUrl.isNullOrEmpty() || it.rtmpKey.isNullOrEmpty() }
                    ?.let { "${it.rtmpUrl!!.removeSuffix("/")}/${it.rtmpKey}" }
            } catch (e: Exception) {
                // A failed request is only logged; finally still clears the loading flag.
                Log.e("LiveStream", "Failed to load live event: ${e.message}", e)
            } finally {
                _streamUrlLoading.value = false
            }
        }
    }
}
