/*
 * Holds one profile's fields; only id, full_name, email and stats are declared non-nullable.
 */
package com.prilelor.samachar.model

data class ProfileData(
    val id: Int,
    val full_name: String,
    val email: String,
    val mobile: String?,
    val address: String?,
    val photo_url: String?,
    val joined: String?,
    val account_status: String?,
    val stats: ProfileStats
)
