/*
 * Holds the server's posts reply: status, message, total count and post items.
 */
package com.prilelor.samachar.model

data class PostsResponse(
    val status: Boolean,
    val message: String,
    val total: Int,
    val posts: List<PostItem>
)
