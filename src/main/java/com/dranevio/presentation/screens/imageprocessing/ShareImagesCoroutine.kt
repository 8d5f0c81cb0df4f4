/*
 * Caches processed bitmaps as PNG files and passes their URIs to the view model's sharing state.
 * Batch mode walks every item and fills a triple of background-less URIs, blended URIs and share
 * texts, then publishes it once at the end. Single mode caches the stored original images and
 * hands the URIs to a main-thread helper.
 */
package com.dranevio.presentation.screens.imageprocessing

import android.net.Uri

import com.dranevio.presentation.local.models.ProcessingImageItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImageProcessingFragmentViewModel.shareImages(
    isBatchMode: Boolean,
    processingImageList: ArrayList<ProcessingImageItem>,
) {
    if (isBatchMode) {
        val tempShareList = Triple(ArrayList<Uri>(), ArrayList<Uri>(), ArrayList<String>())
        processingImageList.forEachIndexed { index, processingImageItem ->
            Thread.sleep(1000)
            // The index goes into each file name, so item 2 gives backgroundless2.png and
            // blended2.png, and batch files get distinct names.
            val backgroundLessUri = imageProvider.getCachedImageFileUriFromBitmap(
                processingImageItem.image!!,
                "backgroundless$index.png"
            )
            Thread.sleep(1000)
            val tempBlendedImage =
                when {
                    // The transform-blended image takes precedence over the plain blended one.
                    // With neither, that item gets no blended URI.
                    processingImageItem.transformBlendedImage != null -> processingImageItem.transformBlendedImage
                    processingImageItem.blendedImage != null -> processingImageItem.blendedImage
                    else -> null
                }
            val blendedUri =
                tempBlendedImage?.let { imageProvider.getCachedImageFileUriFromBitmap(it, "blended$index.png") }
            // Each item's URIs are added to the triple on the main dispatcher.
            withContext(Dispatchers.Main) { addSharingImages(tempShareList, backgroundLessUri, blendedUri) }
        }
        // The triple is published only after every item has been processed.
        sharingImagesListProperty.value = tempShareList
    } else {
        originalBackgroundlessImage?.let { backgroundlessImage ->
            val backgroundLessUri =
                imageProvider.getCachedImageFileUriFromBitmap(backgroundlessImage, "backgroundless.png")
            // If the background-less image could not be cached, the sharing state is cleared
            // instead of shared.
            if (backgroundLessUri == null) {
                withContext(Dispatchers.Main) { clearSharingStateOnMain() }
            } else {
                val blendedUri =
                    if (originalBlendedImage != null && originalBackgroundlessImage != originalBlendedImage) {
                        imageProvider.getCachedImageFileUriFromBitmap(
                            originalBlendedImage!!,
                            "blended.png"
                        )
                    } else {
                        null
                    }
                withContext(Dispatchers.Main) { addBlendedOnMain(backgroundLessUri, blendedUri) }
            }
        }
    }
}
