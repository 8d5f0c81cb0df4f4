package com.dranevio.domain.prefs

import com.dranevio.data.prefs.ProcessingImage
import com.dranevio.data.prefs.ProcessingImagePosition

interface PreferencesRepo {

    fun setProcessingImagePosition(position: ProcessingImagePosition, index: Int)

    /** null while nothing is saved for index. */
    fun getProcessingImagePosition(index: Int): ProcessingImagePosition?

    /** Removes the positions of every index. */
    fun removeProcessingImagePosition()

    fun setProcessingImage(image: ProcessingImage?)

    fun getProcessingImage(): ProcessingImage?
}
