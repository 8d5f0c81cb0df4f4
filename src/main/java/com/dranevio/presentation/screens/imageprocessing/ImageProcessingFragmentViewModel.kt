/*
 * Turns the picked picture, or several in batch mode, into cut-outs and background blends.
 * Originals are decoded and cached by index, the cached file is uploaded for a mask, and applyMask
 * makes the cut-out. blendOverBackground then puts a chosen preview under it, and later steps
 * cache bitmaps as files for the crop, transform and share screens. Results live in two concurrent
 * maps keyed by picture index, so a mask request finds that index's optimized original and a
 * background click needs that index's cut-out. Guards on the last Uri keep a re-created view from
 * loading or uploading twice.
 */
package com.dranevio.presentation.screens.imageprocessing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.greennick.properties.MutableProperty
import com.github.greennick.properties.propertyOf
import com.dranevio.data.billing.BillingManager
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.data.local.models.BackgroundPreviewModel
import com.dranevio.data.local.models.BackgroundThemeModel
import com.dranevio.data.prefs.ProcessingImage
import com.dranevio.domain.prefs.PreferencesRepo
import com.dranevio.domain.providers.ImageProvider
import com.dranevio.domain.repos.BackgroundPreviewsRepo
import com.dranevio.domain.repos.CustomBackgroundRepo
import com.dranevio.domain.repos.ImageProcessRepo
import com.dranevio.presentation.local.models.ProcessingImageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * State of the processing screen. Values set off the main thread reach the fragment through the
 * bind helpers, which post them to the main thread.
 */
class ImageProcessingFragmentViewModel(
    private val imageProcessRepo: ImageProcessRepo,
    internal val imageProvider: ImageProvider,
    private val preferencesRepo: PreferencesRepo,
    private val backgroundPreviewsRepo: BackgroundPreviewsRepo,
    private val customBackgroundRepo: CustomBackgroundRepo,
    billingManager: BillingManager
) : ViewModel() {

    /**
     * The full decoded single picture. The next property holds the copy from
     * getBitmapWithOptimization, which is also the copy the mask is applied to.
     */
    val originalImageObtainedProperty = propertyOf<Bitmap?>(null)
    val optimizedOriginalImageObtainedProperty = propertyOf<Bitmap?>(null)
    /**
     * Batch form of the optimized copy, one per Uri in order; it is published only when every Uri
     * decoded.
     */
    val optimizedOriginalImageObtainedListProperty = propertyOf<ArrayList<Bitmap>?>(null)
    /**
     * The latest cut-out, in single or batch mode.
     */
    val backgroundlessImageProperty = propertyOf<Bitmap?>(null)
    /**
     * The cut-out over the chosen background, or the plain cut-out after onInitialPreviewClicked.
     */
    val blendedImageProperty = propertyOf<Bitmap?>(null)
    val themesListProperty = propertyOf<List<BackgroundThemeModel>>(emptyList())
    val imagePreviewsListProperty = propertyOf<List<BackgroundPreviewModel>>(emptyList())
    val selectedBackgroundPreviewProperty = propertyOf<BackgroundPreviewModel?>(null)
    val selectedBackgroundPos = propertyOf<Int?>(null)
    /**
     * True once a blend is shown; false after a new cut-out or a cleared selection.
     */
    val showInitialPreviewProperty = propertyOf(false)
    val showSwipeMessageProperty = propertyOf(false)
    val showBlockingProperty = propertyOf(false)
    /**
     * Starts true; onStart leaves it true only for the FREE plan.
     */
    val showBillingViewsProperty = propertyOf(true)
    /**
     * Null or true; set only when the custom background tile is locked.
     */
    val openPurchaseScreenProperty = propertyOf<Boolean?>(null)
    val activeSubscriptionPlanProperty = billingManager.getSubscriptionPlan()

    /**
     * All four are set through emit. The network one gets IOException messages; the format one
     * gets unreadable pictures and 415 answers. errorProperty gets a missing background, and the
     * first gets any other upload failure.
     */
    val imageProcessingErrorProperty = propertyOf<String?>(null)
    val imageProcessingNetworkErrorProperty = propertyOf<String?>(null)
    val imageFormatErrorProperty = propertyOf<String?>(null)
    val errorProperty = propertyOf<String?>(null)

    /** (cached cut-out, background path) of the single image; batch pairs go to the list. */
    val backgroundTransformImageProperty = propertyOf<Pair<Uri, String>?>(null)
    /**
     * Batch list, sent through null each time so that an equal list is still delivered.
     */
    val backgroundTransformImagePropertyList = propertyOf<ArrayList<Pair<Uri, String>>?>(null)
    /**
     * A scratch list, cleared at the start of each batch transform; the property gets a copy of
     * it.
     */
    val bgTransformPairTempList = ArrayList<Pair<Uri, String>>()

    /**
     * Files cached from transformed pictures for the crop step; the batch list keeps null where a
     * picture had no bitmap.
     */
    val cachedImageForCropProperty = propertyOf<Uri?>(null)
    val cachedBatchImageForCropProperty = propertyOf<ArrayList<Uri?>?>(null)
    /**
     * A gallery pick: the Uri with its decoded bitmap, which shows the file is readable.
     */
    val cachedImageUriProperty = propertyOf<Pair<Uri, Bitmap>?>(null)
    val cachedImageUriPropertyList = propertyOf<ArrayList<Uri>?>(null)

    /** Single image: (cut-out, blend or null, personality). */
    val sharingImagesProperty = propertyOf<Triple<Uri, Uri?, String>?>(null)
    /**
     * Batch form: parallel lists of cut-outs, blends and personalities.
     */
    val sharingImagesListProperty =
        propertyOf<Triple<ArrayList<Uri>, ArrayList<Uri>?, ArrayList<String>>?>(null)

    /**
     * Chooses between the single-image fields and the index-keyed batch paths; onMaskUriObtained
     * reads it, so it must be set before that call.
     */
    var isBatchMode = false
        private set
    /**
     * Theme key and file name of the chosen background; empty when none is chosen.
     */
    var backgroundPersonality = ""
    /**
     * Becomes "transformed" once a cropped background comes back; cleared with each new background
     * choice.
     */
    var backgroundTransforming = ""
    /**
     * Single mode only. originalBlendedImage is reset to null whenever a new cut-out arrives.
     */
    var originalBackgroundlessImage: Bitmap? = null
    var originalBlendedImage: Bitmap? = null

    /**
     * The last single Uri and the last Uri list loaded; a later call with an equal value is
     * skipped.
     */
    private var originalUri: Uri? = null
    private var originalUris: List<Uri>? = null
    /**
     * The Uri whose cut-out is current in single mode; onMaskUriObtained matches against it to
     * avoid a second upload.
     */
    private var processedUri: Uri? = null
    /**
     * Keyed by picture index; IO coroutines write these while main-thread calls read them, hence
     * the concurrent maps.
     */
    private val backgroundlessImages = ConcurrentHashMap<Int, Bitmap>()
    private val optimizedOriginals = ConcurrentHashMap<Int, Bitmap>()
    /**
     * Key of the theme whose previews are listed; it is the first theme until another one is
     * clicked.
     */
    private var selectedThemeKey = ""

    fun setBatchMode(batchMode: Boolean) {
        isBatchMode = batchMode
    }

    /**
     * Reads the plan once per call; a plan that changes later shows only at the next onStart.
     */
    fun onStart() {
        showBillingViewsProperty.value = activeSubscriptionPlanProperty.value == SubscriptionPlan.FREE
    }

    fun onInitViewsFinished() {
        showSwipeMessageProperty.value = true
    }

    fun originalImageUriObtained(uri: Uri) {
        // The view is made again on return from another screen: what was loaded stays.
        if (uri == originalUri) return
        // Stored before the load, so a failed load is not retried by a call with an equal Uri.
        originalUri = uri
        viewModelScope.launch(Dispatchers.IO) {
            // Null after a decode failure; loadOriginal has already emitted the format error.
            val loaded = loadOriginal(uri, 0) ?: return@launch
            originalImageObtainedProperty.value = loaded.first
            optimizedOriginalImageObtainedProperty.value = loaded.second
        }
    }

    fun originalImageUriListObtained(uris: List<Uri>) {
        if (uris == originalUris) return
        // A copy, so later changes to the caller's list do not affect the equality check.
        originalUris = ArrayList(uris)
        viewModelScope.launch(Dispatchers.IO) {
            val optimized = ArrayList<Bitmap>()
            // The first picture that fails ends the coroutine, so no partial list is ever
            // published.
            uris.forEachIndexed { index, uri ->
                optimized.add(loadOriginal(uri, index)?.second ?: return@launch)
            }
            optimizedOriginalImageObtainedListProperty.value = optimized
        }
    }

    /** Decodes the picked image and caches its raw bytes for the upload; null after a format error. */
    private fun loadOriginal(uri: Uri, index: Int): Pair<Bitmap, Bitmap>? = try {
        // Decoding comes first, so an unreadable picture fails before anything is cached.
        val bitmap = imageProvider.getBitmapFromUri(uri)
        // The raw file cached here under the index is what onMaskUriObtained uploads later.
        imageProvider.cacheOriginalImage(uri, index)
        val optimized = imageProvider.getBitmapWithOptimization(bitmap)
        // Stored under the index, so the mask for that index is applied to this copy.
        optimizedOriginals[index] = optimized
        Pair(bitmap, optimized)
    } catch (e: Exception) {
        emit(imageFormatErrorProperty, e.toString())
        null
    }

    /**
     * In single mode the picture is also recorded in preferences before the upload.
     */
    fun onMaskUriObtained(imageSource: String, uri: Uri, height: Int, width: Int, index: Int) {
        val done = backgroundlessImages[index]
        // A finished cut-out is reused only in single mode, when the index has one and the Uri
        // matches processedUri; batch calls always upload again.
        if (!isBatchMode && done != null && uri == processedUri) {
            // A made-again view shows the cut-out again instead of a second upload.
            backgroundlessImageProperty.value = null
            // Null first, as in emit, so the same bitmap is delivered again.
            backgroundlessImageProperty.value = done
            return
        }
        if (!isBatchMode) preferencesRepo.setProcessingImage(ProcessingImage(uri, imageSource))
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Caches the file now when loadOriginal has not run for this index.
                val file = imageProvider.getOriginalCachedImageFile(index)
                    ?: imageProvider.cacheOriginalImage(uri, index)
                // getOrThrow turns a failed result into the exception that onFailure sorts.
                val mask = imageProcessRepo.getImageMask(file.absolutePath).getOrThrow()
                // Without a stored optimized copy, the picture is decoded and optimized again.
                applyMask(optimizedOriginals[index] ?: imageProvider.getBitmapWithOptimization(
                    imageProvider.getBitmapFromUri(uri)
                ), mask)
            }.onSuccess { cutOut ->
                backgroundlessImages[index] = cutOut
                // Only single mode updates the guard and the single-image fields; a new cut-out
                // drops the old blend.
                if (!isBatchMode) {
                    processedUri = uri
                    originalBackgroundlessImage = cutOut
                    originalBlendedImage = null
                }
                // Themes are fetched once, on the first successful cut-out; the first theme is
                // marked and its previews are listed.
                if (themesListProperty.value.isEmpty()) {
                    val themes = backgroundPreviewsRepo.getBackgroundThemesList()
                        .mapIndexed { i, theme -> theme.copy(isSelected = i == 0) }
                    // The key is empty when the repo returns no themes.
                    selectedThemeKey = themes.firstOrNull()?.key ?: ""
                    themesListProperty.value = themes
                    imagePreviewsListProperty.value = previewsOf(selectedThemeKey)
                }
                showInitialPreviewProperty.value = false
                backgroundlessImageProperty.value = cutOut
            }.onFailure { e ->
                when {
                    // An IOException reports its message, or its text when it has no message.
                    e is IOException -> emit(imageProcessingNetworkErrorProperty, e.message ?: e.toString())
                    // The service answers 415 to a file that is not an image.
                    e is HttpException && e.code() == 415 -> emit(imageFormatErrorProperty, e.toString())
                    else -> emit(imageProcessingErrorProperty, e.toString())
                }
            }
        }
    }

    /** Through null first, so an error equal to the last one is still heard. */
    private fun emit(property: MutableProperty<String?>, message: String) {
        property.value = null
        property.value = message
    }

    /**
     * Marks only the clicked theme by key and lists its previews.
     */
    fun onThemeClicked(theme: BackgroundThemeModel) {
        selectedThemeKey = theme.key
        themesListProperty.value =
            themesListProperty.value.map { it.copy(isSelected = it.key == theme.key) }
        imagePreviewsListProperty.value = previewsOf(theme.key)
    }

    /**
     * A preview is marked when its path equals the chosen one's, so leaving a theme and coming
     * back keeps the mark.
     */
    private fun previewsOf(themeKey: String) = backgroundPreviewsRepo.getBackgroundPreviews(themeKey)
        .map { it.copy(isSelected = it.path == selectedBackgroundPreviewProperty.value?.path) }

    fun onBackgroundPreviewClicked(preview: BackgroundPreviewModel, index: Int) {
        // The selection and the personality string change at once, before the blend is ready.
        selectedBackgroundPreviewProperty.value = preview
        imagePreviewsListProperty.value =
            imagePreviewsListProperty.value.map { it.copy(isSelected = it.path == preview.path) }
        // Example: theme "nature" and path "/x/sea.jpg" give "nature/sea.jpg".
        backgroundPersonality = "$selectedThemeKey/${File(preview.path).name}"
        backgroundTransforming = ""
        viewModelScope.launch(Dispatchers.IO) {
            val cutOut = backgroundlessImages[index]
            // Paths containing "//android_asset" go through the repo; other paths are decoded from
            // the file system, and decodeFile gives null for an unreadable file.
            val background = if (preview.path.contains("//android_asset")) {
                backgroundPreviewsRepo.getPreviewBitmap(preview.path)
            } else {
                BitmapFactory.decodeFile(preview.path)
            }
            // A missing cut-out at this index, or an unreadable background, ends here with
            // errorProperty.
            if (cutOut == null || background == null) {
                emit(errorProperty, "background ${preview.path} not available")
                return@launch
            }
            val blended = blendOverBackground(cutOut, background)
            // Batch blends go only to blendedImageProperty.
            if (!isBatchMode) originalBlendedImage = blended
            showInitialPreviewProperty.value = true
            blendedImageProperty.value = blended
        }
    }

    fun onInitialPreviewClicked() {
        clearBackgroundSelection()
        // The plain cut-out becomes the current blend.
        originalBlendedImage = originalBackgroundlessImage
        blendedImageProperty.value = originalBackgroundlessImage
    }

    /**
     * Unlike the single form, it leaves blendedImageProperty as it is.
     */
    fun onInitialPreviewClickedBatchMode() = clearBackgroundSelection()

    private fun clearBackgroundSelection() {
        selectedBackgroundPreviewProperty.value = null
        selectedBackgroundPos.value = null
        imagePreviewsListProperty.value = imagePreviewsListProperty.value.map { it.copy(isSelected = false) }
        backgroundPersonality = ""
        backgroundTransforming = ""
        showInitialPreviewProperty.value = false
    }

    fun onAddCustomBackgroundClicked() {
        // Checks the "custom_bg" tile among the listed previews; with no such tile listed, nothing
        // happens.
        val tile = imagePreviewsListProperty.value.firstOrNull { it.path == "custom_bg" }
        // Opens the purchase screen only when the tile exists, is not free and the plan is not
        // PRO.
        if (tile != null && !tile.isFree && activeSubscriptionPlanProperty.value != SubscriptionPlan.PRO) {
            openPurchaseScreenProperty.value = true
        }
    }

    /** The picture joins "my images"; a single image is blended over it at once. */
    fun customBGObtained(uri: Uri, index: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure to read or store the picture becomes a format error and stops here.
            val path = try {
                customBackgroundRepo.addCustomBackground(imageProvider.getBitmapFromUri(uri))
            } catch (e: Exception) {
                emit(imageFormatErrorProperty, e.toString())
                return@launch
            }
            // first throws NoSuchElementException when no theme has the key "custom".
            val custom = backgroundPreviewsRepo.getBackgroundThemesList().first { it.key == "custom" }
            // Back on Main, because onThemeClicked and onBackgroundPreviewClicked set properties
            // directly and launch their own work.
            launch(Dispatchers.Main) {
                onThemeClicked(custom)
                // Only a single image is blended at once; in batch mode the custom theme is only
                // shown.
                if (!isBatchMode) onBackgroundPreviewClicked(BackgroundPreviewModel(path, true), index)
            }
        }
    }

    fun onBackgroundTransformClicked(index: Int) {
        // Read before the launch, so a selection change during the work does not affect it.
        val background = selectedBackgroundPreviewProperty.value
        showBlockingProperty.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // Without a chosen background nothing is cached, but the blocking overlay is still
            // hidden.
            if (background != null) {
                if (isBatchMode) {
                    bgTransformPairTempList.clear()
                    // Ascending index order keeps the published list in picture order; indexes
                    // without a cut-out are absent from the map.
                    backgroundlessImages.keys.sorted().forEach { i ->
                        setBackgroundTransformPair(cacheForTransform(i), background)
                    }
                    // Through null so that an equal list is still delivered.
                    backgroundTransformImagePropertyList.value = null
                    backgroundTransformImagePropertyList.value = ArrayList(bgTransformPairTempList)
                } else {
                    setBackgroundTransformPair(cacheForTransform(index), background)
                }
            }
            hideBlocking()
        }
    }

    /**
     * Null when the index has no cut-out; otherwise a PNG named after its index.
     */
    private fun cacheForTransform(index: Int): Uri? = backgroundlessImages[index]?.let {
        imageProvider.getCachedImageFileUriFromBitmap(it, "bgless_transform$index.png")
    }

    fun imageWithTransformedBgObtained(bitmap: Bitmap, index: Int, isTransformed: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The file that cacheBitmap makes under this index is published for the crop step.
            cachedImageForCropProperty.value = imageProvider.cacheBitmap(bitmap, index)
        }
    }

    fun imageWithBatchTransformedBgObtained(bitmaps: ArrayList<Bitmap?>) {
        viewModelScope.launch(Dispatchers.IO) {
            // Nulls stay at their positions, so the indexes still line up with the pictures.
            cachedBatchImageForCropProperty.value = bitmaps.mapIndexedTo(ArrayList()) { index, bitmap ->
                bitmap?.let { imageProvider.cacheBitmap(it, index) }
            }
        }
    }

    /**
     * Decodes on the calling thread. It marks the background as transformed, so a later share gets
     * " transformed" in its personality.
     */
    fun croppedBackgroundImageObtained(uri: Uri): Bitmap {
        val bitmap = imageProvider.getBitmapFromUri(uri)
        backgroundTransforming = "transformed"
        originalBlendedImage = bitmap
        blendedImageProperty.value = bitmap
        return bitmap
    }

    /**
     * Decode only; no single-image state changes.
     */
    fun croppedBackgroundBatchImageObtained(uri: Uri): Bitmap = imageProvider.getBitmapFromUri(uri)

    /**
     * The overlay is raised before shareImages runs on IO; clearSharingStateOnMain lowers it.
     */
    fun onShareClicked(isBatchMode: Boolean, processingImageList: ArrayList<ProcessingImageItem>) {
        showBlockingProperty.value = true
        viewModelScope.launch(Dispatchers.IO) { shareImages(isBatchMode, processingImageList) }
    }

    fun clearSharingStateOnMain() {
        sharingImagesProperty.value = null
        showBlockingProperty.value = false
    }

    fun addBlendedOnMain(backgroundLessUri: Uri, blendedUri: Uri?) {
        // Example: "nature/sea.jpg" and "transformed" give "nature/sea.jpg transformed". With no
        // background chosen, the third value is a single space.
        sharingImagesProperty.value =
            Triple(backgroundLessUri, blendedUri, "$backgroundPersonality $backgroundTransforming")
    }

    fun onImageSelectedFromGallery(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Decoding here checks the file; on failure a format error goes out and nothing is
                // published.
                cachedImageUriProperty.value = Pair(uri, imageProvider.getBitmapFromUri(uri))
            } catch (e: Exception) {
                emit(imageFormatErrorProperty, e.toString())
            }
        }
    }

    fun onMultipleImageSelectedFromGallery(uris: ArrayList<Uri>) {
        // Published as given, without decoding.
        cachedImageUriPropertyList.value = uris
    }

    fun removeProcessingImagePosition() = preferencesRepo.removeProcessingImagePosition()

    /** One-shot values are dropped once the fragment has acted on them and moved on. */
    fun onAfterNavigateForward() {
        backgroundTransformImageProperty.value = null
        backgroundTransformImagePropertyList.value = null
        sharingImagesProperty.value = null
        sharingImagesListProperty.value = null
        openPurchaseScreenProperty.value = null
        cachedImageUriProperty.value = null
        cachedImageUriPropertyList.value = null
        showBlockingProperty.value = false
    }
}

/**
 * The cut-out: the original's pixels with the mask's brightness (white = keep) times its alpha as
 * their alpha. A mask of another size is sampled at the nearest pixel.
 */
internal fun applyMask(original: Bitmap, mask: Bitmap): Bitmap {
    val w = original.width
    val h = original.height
    val pixels = IntArray(w * h)
    original.getPixels(pixels, 0, w, 0, 0, w, h)
    val maskPixels = IntArray(mask.width * mask.height)
    mask.getPixels(maskPixels, 0, mask.width, 0, 0, mask.width, mask.height)
    for (y in 0 until h) {
        // Nearest mask row: with h = 400 and a mask 200 high, row 3 reads mask row 1.
        val my = y * mask.height / h
        for (x in 0 until w) {
            val m = maskPixels[my * mask.width + x * mask.width / w]
            // The mean of red, green and blue, scaled by the mask's alpha. Opaque grey 0xFF808080
            // gives 128, opaque white gives 255, and a fully transparent mask pixel gives 0.
            val keep = ((m shr 16 and 0xFF) + (m shr 8 and 0xFF) + (m and 0xFF)) / 3 * (m ushr 24) / 255
            val p = pixels[y * w + x]
            // Alpha becomes alpha × keep / 255 and the colour bits are unchanged, so an opaque
            // pixel under keep 128 gets alpha 128.
            pixels[y * w + x] = ((p ushr 24) * keep / 255 shl 24) or (p and 0xFFFFFF)
        }
    }
    // The result is always ARGB_8888, whatever the original's config, so the new alpha is kept.
    val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    result.setPixels(pixels, 0, w, 0, 0, w, h)
    return result
}

/** The cut-out over the background, which is scaled to cover it and centred. */
internal fun blendOverBackground(foreground: Bitmap, background: Bitmap): Bitmap {
    val result = Bitmap.createBitmap(foreground.width, foreground.height, Bitmap.Config.ARGB_8888)
    // The larger of the two ratios makes the background cover the whole frame; a 400×300 cut-out
    // over a 200×200 background gives scale 2.
    val scale = maxOf(
        foreground.width.toFloat() / background.width,
        foreground.height.toFloat() / background.height
    )
    val matrix = Matrix().apply {
        postScale(scale, scale)
        // Centres the scaled background; 400×400 over a 400×300 frame is shifted up by 50, which
        // crops 50 at the top and 50 at the bottom.
        postTranslate(
            (foreground.width - background.width * scale) / 2f,
            (foreground.height - background.height * scale) / 2f
        )
    }
    val canvas = Canvas(result)
    // Filtering smooths the scaled background; the cut-out is then drawn at full size on top, and
    // the background shows through wherever its alpha is low.
    canvas.drawBitmap(background, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
    canvas.drawBitmap(foreground, 0f, 0f, null)
    return result
}
