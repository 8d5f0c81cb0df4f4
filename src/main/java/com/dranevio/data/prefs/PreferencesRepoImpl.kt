/*
 * Keeps the image being processed and its per-image placement in app-private SharedPreferences.
 * Positions are stored under one key per index and can be cleared together without touching the
 * saved image. The image is stored as two strings, and both must be present for it to be read
 * back.
 */
package com.dranevio.data.prefs

import android.content.Context
import android.net.Uri
import com.dranevio.domain.prefs.PreferencesRepo
import com.google.gson.Gson

private const val PREFS_NAME = "dranevio_prefs"
/**
 * Keys are this prefix plus the image index, e.g. processing_image_position_2;
 * removeProcessingImagePosition finds them by this shared prefix.
 */
private const val POSITION_KEY_PREFIX = "processing_image_position_"
private const val IMAGE_URI_KEY = "processing_image_uri"
private const val IMAGE_SOURCE_KEY = "processing_image_source"

/**
 * Positions are kept as JSON, one key per image index.
 */
class PreferencesRepoImpl(
    context: Context
) : PreferencesRepo {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    override fun setProcessingImagePosition(position: ProcessingImagePosition, index: Int) {
        prefs.edit().putString(POSITION_KEY_PREFIX + index, gson.toJson(position)).apply()
    }

    override fun getProcessingImagePosition(index: Int): ProcessingImagePosition? =
        prefs.getString(POSITION_KEY_PREFIX + index, null)
            ?.let { gson.fromJson(it, ProcessingImagePosition::class.java) }

    override fun removeProcessingImagePosition() {
        val editor = prefs.edit()
        // Reads the key set first, then removes every matching key in one edit; the image URI and
        // source keys stay.
        prefs.all.keys.filter { it.startsWith(POSITION_KEY_PREFIX) }.forEach { editor.remove(it) }
        editor.apply()
    }

    override fun setProcessingImage(image: ProcessingImage?) {
        // A null image puts null for both keys, which SharedPreferences treats as removing them.
        prefs.edit()
            .putString(IMAGE_URI_KEY, image?.imageUri?.toString())
            .putString(IMAGE_SOURCE_KEY, image?.source)
            .apply()
    }

    override fun getProcessingImage(): ProcessingImage? {
        // If either key is missing, the result is null rather than a half-filled image.
        val uri = prefs.getString(IMAGE_URI_KEY, null) ?: return null
        val source = prefs.getString(IMAGE_SOURCE_KEY, null) ?: return null
        return ProcessingImage(Uri.parse(uri), source)
    }
}
