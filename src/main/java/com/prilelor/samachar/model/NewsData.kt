/*
 * News entry summary, where only the thumbnail may be null.
 */
package com.prilelor.samachar.model

data class NewsData(
    val title: String,
    val slug: String,
    val thumbnail: String?
)
