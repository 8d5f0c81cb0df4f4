package com.dranevio.presentation.screens.imageprocessing

import android.net.Uri

internal suspend fun ImageProcessingFragmentViewModel.addSharingImages(
    tempShareList: Triple<ArrayList<Uri>, ArrayList<Uri>, ArrayList<String>>,
    backgroundLessUri: Uri?,
    blendedUri: Uri?,
) {
    val sharingText = "$backgroundPersonality $backgroundTransforming"
    // A missing URI is skipped, so first and second can hold fewer entries than third.
    backgroundLessUri?.let { tempShareList.first.add(it) }
    if (blendedUri != null) tempShareList.second.add(blendedUri)
    tempShareList.third.add(sharingText)
}
