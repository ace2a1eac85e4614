/*
 * Banner list reply: a status flag plus its BannerItem entries.
 */
package com.prilelor.samachar.model

data class BannerResponse(
    val status: Boolean,
    val banners: List<BannerItem>
)
