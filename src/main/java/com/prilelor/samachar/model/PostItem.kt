/*
 * Post record with snake_case fields, where both descriptions may be null and the rest may not.
 */
package com.prilelor.samachar.model

data class PostItem(
    val id: Int,
    val title: String,
    val short_description: String?,
    val full_description: String?,
    val image: String,
    val status: String,
    val publish_date: String
)
