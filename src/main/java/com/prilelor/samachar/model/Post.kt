/*
 * One row's data for PostAdapter, whose status sets the row's text colour.
 */
package com.prilelor.samachar.model

data class Post(
    val id: Int,
    val title: String,
    val date: String,
    val status: String,
    val imageUrl: String
)
