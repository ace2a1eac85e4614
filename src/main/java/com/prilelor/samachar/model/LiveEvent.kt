package com.prilelor.samachar.model

/**
 * A live event as the live screen's view model emits it: the live link of one type and id. Fields
 * the live link does not carry stay null.
 */
data class LiveEvent(
    val id: String,
    val title: String?,
    val liveEventStatus: String?,
    val streamType: String,
    val streamUrlBroken: Boolean,
    val breakingNewsTitle: String?,
    val breakingNewsContent: String?
)
