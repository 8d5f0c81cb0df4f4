package com.dranevio.domain.repos

import android.graphics.Bitmap

interface CustomBackgroundRepo {

    /** Saves a PNG in filesDir/custom_backgrounds and returns its absolute path. */
    fun addCustomBackground(bitmap: Bitmap): String

    /** Absolute paths, oldest first. */
    fun getCustomBackgrounds(): List<String>
}
