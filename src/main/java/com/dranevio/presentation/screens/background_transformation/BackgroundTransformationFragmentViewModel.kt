/*
 * Holds observable state for the background transformation screen: it decodes the subject and the
 * chosen background, caches each transformed result as a Uri and mirrors the current subscription
 * plan. Heavy work runs in viewModelScope on Dispatchers.IO, and each property write is then
 * switched to Dispatchers.Main, so observers are updated on the main thread. Previews can appear
 * only after onInitViewFinished publishes both bitmap pairs, and imageWithTransformedBgObtained is
 * called once per finished image.
 */
package com.dranevio.presentation.screens.background_transformation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.greennick.properties.propertyOf
import com.dranevio.data.billing.BillingManager
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.data.prefs.ProcessingImagePosition
import com.dranevio.domain.prefs.PreferencesRepo
import com.dranevio.domain.providers.ImageProvider
import com.dranevio.domain.repos.BackgroundPreviewsRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackgroundTransformationFragmentViewModel(
    private val imageProvider: ImageProvider,
    private val billingManager: BillingManager,
    private val backgroundPreviewsRepo: BackgroundPreviewsRepo,
    private val preferencesRepo: PreferencesRepo
) : ViewModel() {

    /**
     * First is the backgroundless subject and second is the full-size background.
     * optimizedBackgroundImagesProperty holds the same pair after getBitmapWithOptimization.
     */
    val backgroundImagesProperty = propertyOf<Pair<Bitmap, Bitmap>?>(null)
    val isWaterMarkNeeded = propertyOf<Boolean>(false)
    val optimizedBackgroundImagesProperty = propertyOf<Pair<Bitmap, Bitmap>?>(null)
    /**
     * In batch mode this same ArrayList instance is mutated and then written back.
     */
    val cachedImageListWithTransformedBackgroundProperty =
        propertyOf<ArrayList<Uri>>(arrayListOf()) //a list of transformed images
    val cachedImageWithTransformedBackgroundProperty =
        propertyOf<Uri?>(null)
    val subscriptionPlanProperty = propertyOf(SubscriptionPlan.FREE)
    val transformationStateProperty = propertyOf<TransformationState?>(null)

    init {
        viewModelScope.launch {
            // The plan reads FREE until the first emission arrives from the billing manager.
            billingManager.getSubscriptionPlan().subscribe { plan ->
                subscriptionPlanProperty.value = plan
            }
        }
    }

    fun onInitViewFinished(
        bglessImageUri: Uri,
        backgroundPath: String,
        watermarkNeeded: Boolean
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val bitmap =
                imageProvider.getBitmapFromUri(bglessImageUri)
            val optimizeBitmap =
                imageProvider.getBitmapWithOptimization(bitmap)
            // Bundled previews are read through the repo, user images straight from disk
            val backgroundFullSize: Bitmap? = if (backgroundPath.contains("//android_asset")) {
                backgroundPreviewsRepo.getPreviewBitmap(backgroundPath)
            } else {
                BitmapFactory.decodeFile(backgroundPath)
            }
            // If the background cannot be decoded, nothing is published, and all three properties,
            // including the watermark flag, keep their earlier values.
            if (backgroundFullSize != null) {
                val optimizePhotoBg =
                    imageProvider.getBitmapWithOptimization(backgroundFullSize)
                // The watermark flag is set before the bitmaps, so an observer reacting to the
                // bitmap pairs already sees the correct flag.
                withContext(Dispatchers.Main) {
                    isWaterMarkNeeded.value = watermarkNeeded
                    backgroundImagesProperty.value = Pair(bitmap, backgroundFullSize)
                    optimizedBackgroundImagesProperty.value = Pair(optimizeBitmap, optimizePhotoBg)
                }
            }
        }
    }

    fun imageWithTransformedBgObtained(bitmap: Bitmap, imageCount: Int, isBatchMode: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Each call starts its own coroutine, so several calls can cache images concurrently.
            val uri = imageProvider.cacheBitmap(bitmap, imageCount)
            // Batch mode also collects every cached Uri in one list; both modes hand the latest
            // one to the fragment, on Main.
            withContext(Dispatchers.Main) {
                if (isBatchMode) {
                    // Uris are appended in the order their caching finishes. After three batch
                    // images, for example, the list holds three Uris and the single-Uri property
                    // holds whichever finished last.
                    val list = cachedImageListWithTransformedBackgroundProperty.value
                    list.add(uri)
                    cachedImageListWithTransformedBackgroundProperty.value = list
                }
                cachedImageWithTransformedBackgroundProperty.value = uri
            }
        }
    }

    fun saveProcessingImagePosition(currentImagePosition: ProcessingImagePosition, index: Int) {
        // This write goes straight to the repo on the caller's thread, without switching
        // dispatcher.
        preferencesRepo.setProcessingImagePosition(currentImagePosition, index)
    }

    fun getProcessingImagePosition(imageCount: Int): ProcessingImagePosition? {
        // The nullable result from the repo is returned unchanged.
        return preferencesRepo.getProcessingImagePosition(imageCount)
    }

    fun onPurchaseClicked(state: TransformationState) {
        // This only records the state; no purchase starts here, and observers of
        // transformationStateProperty decide what happens next.
        transformationStateProperty.value = state
    }
}
