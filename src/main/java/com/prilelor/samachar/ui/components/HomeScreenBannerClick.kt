package com.prilelor.samachar.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilelor.samachar.model.BannerItem

/**
 * Click handler of a banner card: opens the banner's link in a browser.
 */
class HomeScreenBannerClick(private val item: BannerItem, private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.link)))
    }
}
