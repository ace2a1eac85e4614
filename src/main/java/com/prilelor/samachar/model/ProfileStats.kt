/*
 * Counts of posts in total, approved and pending, nested inside ProfileData.
 */
package com.prilelor.samachar.model

data class ProfileStats(
    val total_posts: Int,
    val approved_posts: Int,
    val pending_posts: Int
)
