package com.dranevio.presentation.screens.imageprocessing

import android.net.Uri

internal suspend fun ImageProcessingFragmentViewModel.addSharingImages(
    tempShareList: Triple<ArrayList<Uri>, ArrayList<Uri>, ArrayList<String>>,
    backgroundLessUri: Uri?,
    blendedUri: Uri?,
) {
    val sharingText = "$backgroundPersonality $backgroundTransforming"
    tempShareList.first.add(backgroundLessUri!!)
    // A missing blended URI is skipped, so second can hold fewer entries than first.
    if (blendedUri != null) tempShareList.second.add(blendedUri)
    tempShareList.third.add(sharingText)
}
