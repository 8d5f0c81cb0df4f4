package com.dranevio.di

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.dranevio.BuildConfig

/**
 * The ad banner opens the app's store page: the store app when there is one, else the web page.
 */
fun Fragment.openBannerApp() {
    val id = BuildConfig.APPLICATION_ID
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
    }
}
