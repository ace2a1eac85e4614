/*
 * Reply to adding news: success flag, message, and NewsData that may be null.
 */
package com.prilelor.samachar.model

data class AddNewsResponse(
    val status: Boolean,
    val message: String,
    val data: NewsData?
)
