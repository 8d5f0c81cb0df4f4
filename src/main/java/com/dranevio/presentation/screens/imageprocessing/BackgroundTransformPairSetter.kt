/*
 * Pairs a background-less image URI with a background path, queueing the pair in batch mode or
 * publishing it directly otherwise.
 */
package com.dranevio.presentation.screens.imageprocessing

import android.net.Uri

import com.dranevio.data.local.models.BackgroundPreviewModel

internal suspend fun ImageProcessingFragmentViewModel.setBackgroundTransformPair(
    bgLessUri: Uri?,
    bg: BackgroundPreviewModel,
) {
    // A null URI ends the call, so nothing is queued or published.
    val uri = bgLessUri ?: return
    if (isBatchMode) {
        bgTransformPairTempList.add(Pair(uri, bg.path))
    } else {
        backgroundTransformImageProperty.value = Pair(uri, bg.path)
    }
}
