package com.dranevio.presentation.screens.share

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.greennick.properties.propertyOf
import com.dranevio.data.billing.BillingManager
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.data.prefs.ProcessingImage
import com.dranevio.domain.prefs.PreferencesRepo
import com.dranevio.domain.providers.ImageProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FREE gets the blended image only: the backgroundless preview is closed and never selected.
 * PRO starts with the backgroundless preview selected, and the blended one too when there is a blend;
 * it may unselect one of them, never both; share and save act on the selection.
 */
class ShareFragmentViewModel(
    private val imageProvider: ImageProvider,
    private val billingManager: BillingManager,
    private val preferencesRepo: PreferencesRepo
) : ViewModel() {

    val subscriptionPlanProperty = propertyOf(SubscriptionPlan.FREE)

    /**
     * First is the optimized first backgroundless image, second the optimized first blended one
     * (null when there is none).
     */
    val optimizedImagesProperty = propertyOf<Pair<Bitmap, Bitmap?>?>(null)

    // Null until the images are known.
    val selectBglessPreviewProperty = propertyOf<Boolean?>(null)
    val selectBlendedPreviewProperty = propertyOf<Boolean?>(null)

    val shareBothImagesProperty = propertyOf(false)
    val shareBackgroundlessImageProperty = propertyOf(false)
    val shareBlendedImageProperty = propertyOf(false)

    val backgroundlessImagesSavedLocally = propertyOf(false)
    val blendedImageSavedLocally = propertyOf(false)
    val needLockSaveButtonProperty = propertyOf(false)
    val hideBlockingLayerProperty = propertyOf(false)
    val showErrorDialogProperty = propertyOf<Throwable?>(null)

    val processingImage: ProcessingImage?
        get() = preferencesRepo.getProcessingImage()

    private var bglessImages: List<Bitmap> = emptyList()
    private var blendedImages: List<Bitmap> = emptyList()

    private val planSubscription = billingManager.getSubscriptionPlan().subscribe { plan ->
        subscriptionPlanProperty.value = plan
        // A plan change resets the selection to the plan's default.
        if (selectBglessPreviewProperty.value != null) resetSelection()
    }

    fun bitmapsObtained(bgless: List<Bitmap?>, blended: List<Bitmap?>) {
        bglessImages = bgless.filterNotNull()
        blendedImages = blended.filterNotNull()
        // Called again each time the view is created: a selection already made is kept.
        if (selectBglessPreviewProperty.value == null) resetSelection()
        val first = bglessImages.firstOrNull() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val optimizedBgless = imageProvider.getBitmapWithOptimization(first)
            val optimizedBlended = blendedImages.firstOrNull()?.let { imageProvider.getBitmapWithOptimization(it) }
            withContext(Dispatchers.Main) {
                optimizedImagesProperty.value = Pair(optimizedBgless, optimizedBlended)
                hideBlockingLayerProperty.value = true
            }
        }
    }

    private fun resetSelection() {
        selectBglessPreviewProperty.value = subscriptionPlanProperty.value == SubscriptionPlan.PRO
        selectBlendedPreviewProperty.value = blendedImages.isNotEmpty()
    }

    fun bglessPreviewClicked() {
        val selected = selectBglessPreviewProperty.value == true
        if (selected && selectBlendedPreviewProperty.value != true) return
        selectBglessPreviewProperty.value = !selected
    }

    fun blendedPreviewClicked() {
        if (blendedImages.isEmpty()) return
        val selected = selectBlendedPreviewProperty.value == true
        if (selected && selectBglessPreviewProperty.value != true) return
        selectBlendedPreviewProperty.value = !selected
    }

    fun shareClicked() {
        val bgless = selectBglessPreviewProperty.value == true
        val blended = selectBlendedPreviewProperty.value == true
        when {
            bgless && blended -> shareBothImagesProperty.value = true
            bgless -> shareBackgroundlessImageProperty.value = true
            blended -> shareBlendedImageProperty.value = true
        }
    }

    fun onImagesShared(personality: String) {
        shareBothImagesProperty.value = false
    }

    fun onBglessImageShared() {
        shareBackgroundlessImageProperty.value = false
    }

    fun onBlendedImageShared(personality: String) {
        shareBlendedImageProperty.value = false
    }

    /**
     * Saves what the selection holds (every image of a batch) to the gallery. A failed save shows
     * the error dialog and leaves the button unlocked.
     */
    fun saveLocalButtonClicked(personalities: ArrayList<String>) {
        val saveBgless = selectBglessPreviewProperty.value == true
        val saveBlended = selectBlendedPreviewProperty.value == true
        viewModelScope.launch(Dispatchers.IO) {
            val time = System.currentTimeMillis()
            val bglessSaved = !saveBgless || bglessImages.withIndex().all { (i, bitmap) ->
                imageProvider.saveBitmapToGallery(bitmap, "backgroundless_${time}_$i.png") != null
            }
            val blendedSaved = !saveBlended || blendedImages.withIndex().all { (i, bitmap) ->
                imageProvider.saveBitmapToGallery(bitmap, "blended_${time}_$i.png") != null
            }
            withContext(Dispatchers.Main) {
                if (bglessSaved && blendedSaved) {
                    if (saveBgless) backgroundlessImagesSavedLocally.value = true
                    if (saveBlended) blendedImageSavedLocally.value = true
                    needLockSaveButtonProperty.value = true
                } else {
                    showErrorDialogProperty.value = RuntimeException("Saving to the gallery failed")
                }
            }
        }
    }

    fun removeStartOverImage() {
        preferencesRepo.setProcessingImage(null)
    }

    /**
     * Leaving for another screen: a shown error is not shown again when the view comes back.
     */
    fun onNavigationClicked() {
        showErrorDialogProperty.value = null
    }

    override fun onCleared() {
        planSubscription.unsubscribe()
    }
}
