/*
 * Category list reply with a status flag; the categories list itself is non-null.
 */
package com.prilelor.samachar.model

data class CategoryResponse(
    val status: Boolean,
    val message: String?, // <--- Nullable
    val categories: List<Category>
)
