/*
 * Background and foreground placement for one image, saved as JSON; a field absent from the JSON
 * reads back as null.
 */
package com.dranevio.data.prefs

data class ProcessingImagePosition(
    val scaleFactor: Float?,
    val backgroundOffsetX: Float?,
    val backgroundOffsetY: Float?,
    val backgroundRotation: Float?,
    val foregroundScale: Float?,
    val foregroundOffsetX: Float?,
    val foregroundOffsetY: Float?,
    val foregroundRotation: Float?
)
