package com.dranevio.domain.repos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dranevio.data.local.models.BackgroundPreviewModel
import com.dranevio.data.local.models.BackgroundThemeModel
import java.io.IOException

private const val ASSET_PREFIX = "//android_asset/"
private const val PAID_PREFIX = "paid_"
private const val CUSTOM_THEME_KEY = "custom"
private const val CUSTOM_TILE_PATH = "custom_bg"

/**
 * Bundled previews live in assets/<theme>/ and are addressed as "//android_asset/<theme>/<file>",
 * which Coil reads as file:///android_asset/... and getPreviewBitmap opens from the assets.
 * A bundled file whose name starts with "paid_" is a paid preview; every other one is free.
 */
abstract class BackgroundPreviewsRepo(
    private val context: Context,
    private val customBackgroundRepo: CustomBackgroundRepo
) {

    abstract fun getBackgroundThemesList(): List<BackgroundThemeModel>

    /**
     * Theme "custom" gives the add tile ("custom_bg") first, then the user's pictures, all free.
     * Other themes give their asset files in name order.
     */
    fun getBackgroundPreviews(themeKey: String): List<BackgroundPreviewModel> {
        if (themeKey == CUSTOM_THEME_KEY) {
            return listOf(BackgroundPreviewModel(CUSTOM_TILE_PATH, true)) +
                customBackgroundRepo.getCustomBackgrounds().map { BackgroundPreviewModel(it, true) }
        }
        val files = context.assets.list(themeKey)?.sorted() ?: emptyList()
        return files.map { BackgroundPreviewModel("$ASSET_PREFIX$themeKey/$it", !it.startsWith(PAID_PREFIX)) }
    }

    /**
     * Returns null for a path outside the assets or a file that cannot be read or decoded.
     */
    fun getPreviewBitmap(path: String): Bitmap? {
        val assetPath = path.substringAfter(ASSET_PREFIX, "")
        if (assetPath.isEmpty()) return null
        return try {
            context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }

}
