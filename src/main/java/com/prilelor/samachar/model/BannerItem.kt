/*
 * One banner's text, link, image and position, all kept as strings.
 */
package com.prilelor.samachar.model

data class BannerItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val link: String,
    val image: String,
    val position: String
)
