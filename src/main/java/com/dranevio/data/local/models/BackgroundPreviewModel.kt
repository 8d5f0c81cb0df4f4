package com.dranevio.data.local.models

/**
 * path is "//android_asset/<theme>/<file>" for bundled previews, an absolute file path for the
 * user's pictures, or "custom_bg" for the add tile.
 */
data class BackgroundPreviewModel(
    val path: String,
    val isFree: Boolean,
    val isSelected: Boolean = false
)
