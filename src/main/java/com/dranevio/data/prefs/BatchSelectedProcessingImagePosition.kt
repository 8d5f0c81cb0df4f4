/*
 * Holds nullable dimensions, foreground dimensions and a processing image position together.
 */
package com.dranevio.data.prefs

data class BatchSelectedProcessingImagePosition (
    val height : Int?,
    val width : Int?,
    val fgHeight : Int?,
    val fgWidth : Int?,
    val processingImagePosition : ProcessingImagePosition?
)
