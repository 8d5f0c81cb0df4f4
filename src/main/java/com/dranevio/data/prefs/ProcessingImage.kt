package com.dranevio.data.prefs

import android.net.Uri

/**
 * The last processed image, kept for start-over.
 */
data class ProcessingImage(
    val imageUri: Uri,
    val source: String
)
