/*
 * Wraps a profile reply; data is nullable, so callers must handle its absence.
 */
package com.prilelor.samachar.model

data class ProfileResponse(
    val status: Boolean,
    val message: String,
    val data: ProfileData?
)
