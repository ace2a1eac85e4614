/*
 * Live link record with an id, RTMP fields and an optional date.
 */
package com.prilelor.samachar.model

data class LiveLinkResponse(
    val id: String,
    val rtmpUrl: String?, // Nullable
    val rtmpKey: String?, // Nullable
    val date: String?
)
