package com.prilelor.samachar.model

/**
 * A news category; its id is what a new post sends as its category.
 */
data class Category(
    val id: Int,
    val name: String
)
