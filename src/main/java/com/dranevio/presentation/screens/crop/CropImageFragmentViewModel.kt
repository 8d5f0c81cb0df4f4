package com.dranevio.presentation.screens.crop

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.greennick.properties.propertyOf
import com.dranevio.data.billing.BillingManager
import com.dranevio.domain.providers.ImageProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class CropImageFragmentViewModel(
    private val imageProvider: ImageProvider,
    billingManager: BillingManager
) : ViewModel() {

    private var originalImages: List<Bitmap?> = emptyList()
    var selectedOption = 0
        private set

    /**
     * The pictures cropped to the chosen ratio, in the order of the argument; null where a picture
     * could not be read.
     */
    val croppedImagesProperty = propertyOf<List<Bitmap?>>(emptyList())
    val cachedCroppedImagesProperty = propertyOf<ArrayList<Uri?>?>(null)
    val subscriptionPlanProperty = billingManager.getSubscriptionPlan()

    fun onInitViewFinished(images: List<Uri>) {
        viewModelScope.launch(Dispatchers.IO) {
            // A batch may hold an empty placeholder Uri for an image without a result.
            val bitmaps = images.map { runCatching { imageProvider.getBitmapFromUri(it) }.getOrNull() }
            withContext(Dispatchers.Main) {
                originalImages = bitmaps
                onOptionSelected(selectedOption)
            }
        }
    }

    fun onOptionSelected(position: Int) {
        selectedOption = position
        croppedImagesProperty.value = originalImages.map { it?.let { bitmap -> cropToRatio(bitmap, CROP_RATIOS[position]) } }
    }

    fun onAcceptClicked() {
        val images = croppedImagesProperty.value
        viewModelScope.launch(Dispatchers.IO) {
            val uris = ArrayList<Uri?>()
            images.forEachIndexed { index, bitmap ->
                uris.add(bitmap?.let { imageProvider.getCachedImageFileUriFromBitmap(it, "cropped$index.png") })
            }
            withContext(Dispatchers.Main) { cachedCroppedImagesProperty.value = uris }
        }
    }

    companion object {
        /**
         * Width to height of each option in the order the screen lists them; null keeps the
         * picture as it is.
         */
        val CROP_RATIOS = listOf(null, 1f, 4f / 5f, 16f / 9f)

        /**
         * The largest region of the ratio around the picture's centre. Example: 400×200 at 1:1 →
         * 200×200 from x = 100; 200×400 at 16:9 → 200×113 from y = 143.
         */
        fun cropToRatio(bitmap: Bitmap, ratio: Float?): Bitmap {
            if (ratio == null) return bitmap
            var width = bitmap.width
            var height = bitmap.height
            if (width.toFloat() / height > ratio) {
                width = (height * ratio).roundToInt()
            } else {
                height = (width / ratio).roundToInt()
            }
            return Bitmap.createBitmap(
                bitmap,
                (bitmap.width - width) / 2,
                (bitmap.height - height) / 2,
                width,
                height
            )
        }
    }
}
