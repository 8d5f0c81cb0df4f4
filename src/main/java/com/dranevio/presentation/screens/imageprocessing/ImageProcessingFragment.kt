/*
 * Runs a screen that removes the background from one or several chosen images, blends a chosen
 * background preview into the result, and routes to the crop, background transformation, share,
 * purchase and image chooser screens. The fragment calls view model methods and reacts to the view
 * model properties observed with bind and bindNonNull in onViewCreated. In batch mode the images
 * are processed one at a time. processingBatchImageCount indexes the image whose background is
 * being removed, and blendingOriginalBatchImageCount indexes the image being blended; each result
 * advances its counter and starts the next image. processingImageList, cropUriList and
 * batchCropUriList are kept aligned by image index, and because they are fragment fields they
 * outlive a recreated view. Results from the crop screen come back through the current back stack
 * entry's SavedStateHandle under the keys CROPPED_BG and CROPPED_FG.
 */
package com.dranevio.presentation.screens.imageprocessing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import coil.imageLoader
import coil.request.ImageRequest
import com.github.greennick.properties.android.onClick
import com.github.greennick.properties.androidx.bind
import com.github.greennick.properties.androidx.bindAdapter
import com.github.greennick.properties.androidx.bindNonNull
import com.dranevio.R
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.data.local.models.BackgroundPreviewModel
import com.dranevio.data.util.PackageManager
import com.dranevio.databinding.FragmentImageProcessingBinding
import com.dranevio.presentation.checkPermission
import com.dranevio.presentation.hide
import com.dranevio.presentation.hideWithAlphaAnimation
import com.dranevio.presentation.show
import com.dranevio.presentation.showBasicErrorDialog
import com.dranevio.presentation.showDialog
import com.dranevio.presentation.showErrorDialogWithRetry
import com.dranevio.presentation.showPermissionDeniedAtAllDialog
import com.dranevio.presentation.showWithAlphaAnimation
import com.dranevio.presentation.startHorizontalMovementAnimation
import com.dranevio.presentation.adapters.BackgroundPreviewAdapter
import com.dranevio.presentation.adapters.BackgroundThemeAdapter
import com.dranevio.presentation.local.models.ProcessingImageItem
import com.dranevio.presentation.screens.chooseimage.ChooseImageFragmentDirections
import com.dranevio.presentation.screens.chooseimage.ProcessImageAdapter
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements ProcessImageAdapter.CellClickListener, so taps on cells of the batch grid arrive in
 * onCellClickListener with the cell's adapter position.
 */
class ImageProcessingFragment : Fragment(), ProcessImageAdapter.CellClickListener {

    /**
     * Non-null view accessor; it throws whenever _binding is null, such as before onCreateView has
     * assigned it.
     */
    internal val binding get() = _binding!!
    private var _binding: FragmentImageProcessingBinding? = null
    internal val viewModel: ImageProcessingFragmentViewModel by viewModel()
    internal val args: ImageProcessingFragmentArgs by navArgs()

    /**
     * Set to true when more than one image arrives in the navigation arguments; onViewCreated also
     * reads it to tell a returning view, whose batch state already exists, from a first start.
     */
    internal var isBatchMode = false
    private var previewImagesAdapter: BackgroundPreviewAdapter? = null
    private var previewThemesAdapter: BackgroundThemeAdapter? = null
    private var processImageAdapter: ProcessImageAdapter? = null
    /**
     * True when the package name contains "sky"; it selects between the swipe and crop-rotate
     * controls and the tap-on-image control, and changes which preview views are shown.
     */
    private var isSkyApp: Boolean = false
    /**
     * Set only by a user tap that requests background transformation; the
     * backgroundTransformImagePropertyList observer navigates only while it is true, and
     * getBGTransformImage resets it, so a value replayed on rebinding does not navigate again.
     */
    private var isBGTransformClick: Boolean = false
    /**
     * While true, batch background preview clicks are ignored until blendBatchImage has blended
     * every image.
     */
    private var isImageBlending: Boolean = false

    /**
     * Index into processingImageList of the image sent to background transformation; it stays 0 in
     * single image mode.
     */
    private var selectedPosBGTransform: Int = 0

    /**
     * Index of the batch image whose background is being removed; it reaches imageList.size when
     * every image is done.
     */
    private var processingBatchImageCount: Int = 0
    /**
     * Index of the batch image being blended with selectedBgPreview; it is reset to 0 after the
     * last image.
     */
    private var blendingOriginalBatchImageCount: Int = 0
    private var isBGBlendClick: Boolean = false
    private var selectedBgPreview: BackgroundPreviewModel? = null
    /**
     * Cropped image URIs, one per image in index order; handleCroppedImage uses its size as the
     * index of the next image to request.
     */
    private val cropUriList = ArrayList<Uri>()
    /**
     * URIs handed to the crop screen in batch mode; it is rebuilt from
     * cachedBatchImageForCropProperty and later overwritten slot by slot with crop results.
     */
    private val batchCropUriList = ArrayList<Uri>()
    internal var imageList = ArrayList<Uri>()
    /**
     * The same list instance is given to ProcessImageAdapter, so changing an item and notifying
     * its index is how the grid is updated.
     */
    private val processingImageList = ArrayList<ProcessingImageItem>()


    override fun onStart() {
        super.onStart()
        // Forwards the start event to the view model each time the fragment becomes visible.
        viewModel.onStart()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is created anew with each view, while the other fields keep their values
        // across view recreation.
        _binding = FragmentImageProcessingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //Check brand and initialize views
        isSkyApp = PackageManager().getPackageName().contains("sky")
        // On return from another screen the fragment instance and its filled processingImageList
        // survive, so the images are not reloaded; only the stored transform pairs are cleared and
        // the grid controls are shown.
        if (isBatchMode && processingImageList.size > 0) {
            viewModel.bgTransformPairTempList.clear()
            binding.processingImage.visibility = View.GONE
            binding.cropDimensionLayout.showWithAlphaAnimation(300L)
            binding.ivNoBg.showWithAlphaAnimation(300L)
        } else {
            // Example: args.image with three URIs gives batch mode, a blocking overlay and one
            // list call to the view model; a single URI goes through originalImageUriObtained
            // instead.
            imageList = ArrayList(args.image.toList())
            if (imageList.size > 1) {
                binding.saveProgressText.text = getString(R.string.preparing_images)
                binding.blocking.show()
                binding.processingImage.visibility = View.GONE
                viewModel.setBatchMode(true)
                isBatchMode = true
                viewModel.originalImageUriListObtained(imageList)
            } else {
                viewModel.originalImageUriObtained(imageList[0])
            }
            // The sky variant starts transformation through the crop-rotate button and swipe
            // gestures on swipeContainer; the other variant starts it by tapping the processed
            // image.
            if (isSkyApp) {
                binding.cropRotateBtn.showWithAlphaAnimation(300L)
                binding.swipeContainer.visibility = View.VISIBLE
                binding.swipeContainer.setOnTouchListener(
                    SwipeTouchListener(
                        viewModel,
                        requireContext()
                    )
                )
            } else {
                binding.cropRotateBtn.hideWithAlphaAnimation(300L)
                binding.swipeContainer.visibility = View.GONE
                binding.processingImage.onClick {
                    isBGTransformClick = true
                    binding.blocking.show()
                    binding.saveProgressText.text = getString(R.string.preparing_images)
                    viewModel.onBackgroundTransformClicked(selectedPosBGTransform)
                }

            }
        }
        setPreviewBgAdapter()
        viewModel.onInitViewsFinished()

        //Start observing properties
        bindNonNull(viewModel.optimizedOriginalImageObtainedListProperty) {
            // Items are added only while the list is shorter than imageList, so a repeated
            // emission does not duplicate grid cells. Example: three images with three items
            // already present skips the loop, while the adapter is still rebuilt and
            // processingBatchImage returns at once because all images are done.
            if (processingImageList.size < imageList.size) {
                it.forEach { bitmap ->
                    processingImageList.add(ProcessingImageItem(bitmap, null, null, null, null, false))
                }
                binding.blocking.hide()
                binding.processingBar.show()
            }
            setProcessingAdapter()
            processingBatchImage()
        }

        // Each pair is written by index: first into imageUri and second into imagePath, so
        // processingImageList must be at least as long as the emitted list.
        bindNonNull(viewModel.backgroundTransformImagePropertyList) {
            if (it.isNotEmpty() && isBGTransformClick) {
                it.forEachIndexed { index, pair ->
                    processingImageList[index].imageUri = pair.first
                    processingImageList[index].imagePath = pair.second

                }
                getBGTransformImage()
            }
        }
        bindNonNull(viewModel.imageProcessingErrorProperty) {
            showErrorAndBack()
        }
        bindNonNull(viewModel.imageFormatErrorProperty) {
            showDialog(
                R.string.file_format_not_supported,
                R.string.you_can_only_upload_next_formats,
                R.string.ok
            )
        }
        bindNonNull(viewModel.errorProperty) {
            showBasicErrorDialog()
        }
        // The progress line is stopped before the dialog; retry runs ShowProgressAndMaskAction and
        // cancel runs PopBackStackAction.
        bindNonNull(viewModel.imageProcessingNetworkErrorProperty) {
            binding.progressLine.clearAnimation()
            binding.progressLine.hide()
            showErrorDialogWithRetry(it, ShowProgressAndMaskAction(this), PopBackStackAction(this))
        }
        // A batch blend is passed per image to blendBatchImage after the grid's next layout pass;
        // any other blend is shown in the single image view from the main looper.
        bindNonNull(viewModel.blendedImageProperty) {
            if (isBatchMode && isBGBlendClick) {
                binding.imageList.post {
                    blendBatchImage(it)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    showBlendedImage(it, binding.processingImage)
                }
            }
        }
        /**
         * Replays the click on the previously selected background and resets the stored state
         */
        try {
            // subscriptionStatus lives in the companion, so it outlives this fragment instance.
            // When it is set, the last chosen background is clicked again once the list has laid
            // out (post), if its view holder exists: an item off screen has none. The stored
            // position and crops are then cleared and the flag is reset, so this runs once.
            if (subscriptionStatus) {
                binding.backgrounds.post {
                    val itemView = binding.backgrounds.findViewHolderForAdapterPosition(
                        viewModel.selectedBackgroundPos.value!!
                    )
                    itemView?.itemView?.performClick()
                }
                viewModel.removeProcessingImagePosition()
                cropUriList.clear()
                subscriptionStatus = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The swipe message is only ever shown in the sky variant, but it is hidden in both.
        bind(viewModel.showSwipeMessageProperty) {
            if (it) {
                if (isSkyApp) binding.swipeMessage.showWithAlphaAnimation(300L)
            } else binding.swipeMessage.hideWithAlphaAnimation(
                300L
            )
        }
        // In batch mode each result is stored at the current index and the counter advances.
        // Example with two images: the first result gives count 1, which is below 2, so image 1
        // starts; the second gives count 2, so every processing flag is cleared and the background
        // pickers appear. A single image goes straight to setReplaceBgLayout.
        bindNonNull(viewModel.backgroundlessImageProperty) {
            if (isBatchMode) {
                updatingProcessedBatchImage(it)
                processingBatchImageCount += 1
                if (processingBatchImageCount < imageList.size) {
                    processingBatchImage()
                } else {
                    processingImageList.forEachIndexed { index, processingImageItem ->
                        processingImageItem.processing = false
                        processImageAdapter?.notifyItemChanged(index)
                    }
                    setReplaceBgLayoutForBatchMode()
                }
            } else {
                setReplaceBgLayout(it)
            }
        }
        // True shows the original preview state, where the opacity pattern is hidden and the crop
        // control is shown; false shows the processed state with the pattern visible. Which extra
        // controls change depends on the variant and on batch mode.
        bind(viewModel.showInitialPreviewProperty) {
            if (it) {
                if (!isBatchMode) {
                    if (!isSkyApp) {
                        binding.ivNoBg.showWithAlphaAnimation(300L)
                        binding.batchModeLayout.showWithAlphaAnimation(300L)
                    } else {
                        binding.cropRotateBtn.showWithAlphaAnimation(300L)
                    }
                }
                if (isSkyApp) {
                    binding.initialPreview.showWithAlphaAnimation(300L)
                }
                binding.opacityPattern.hide()
                binding.cropDimensionLayout.showWithAlphaAnimation(300L)
            } else {
                if (!isBatchMode) {
                    binding.cropRotateBtn.hideWithAlphaAnimation(300L)
                }
                if (isSkyApp) {
                    binding.initialPreview.hideWithAlphaAnimation(300L)
                } else {
                    binding.ivNoBg.hideWithAlphaAnimation(300L)
                }
                binding.opacityPattern.show()
                binding.cropDimensionLayout.hideWithAlphaAnimation(300L)
                if (!isSkyApp) {
                    binding.batchModeLayout.hideWithAlphaAnimation(300L)
                }
            }
        }
        bindNonNull(viewModel.originalImageObtainedProperty) {
            // Wide or square images are sized by width and tall images by height, so the single
            // image view keeps the image's orientation.
            if (it.width >= it.height) {
                binding.processingImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.processingImage.layoutParams.width = 0
            } else {
                binding.processingImage.layoutParams.height = 0
                binding.processingImage.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        // This single image path shows the optimized bitmap, starts the progress animation and
        // requests background removal for imageList[0] at index 0, sized to the work area.
        bindNonNull(viewModel.optimizedOriginalImageObtainedProperty) {
            binding.processingImage.setImageBitmap(it)
            binding.opacityPattern.show()
            binding.progressLine.startHorizontalMovementAnimation(1000L)
            viewModel.onMaskUriObtained(
                args.imageSource,
                imageList[0],
                binding.workArea.height,
                binding.workArea.width,
                0
            )
        }
        bindNonNull(viewModel.sharingImagesProperty) {

            // The share screen takes arrays, so each element of the triple is wrapped in a list of
            // one.
            val backgroundlessImageUriList = arrayListOf(it.first)
            val blendedImageUriList = ArrayList<Uri>()
            // The blended URI is optional; when it is null, an empty array is passed.
            if (it.second != null) {
                blendedImageUriList.add(it.second!!)
            }
            val personalityList = arrayListOf(it.third)
            val navAction =
                ImageProcessingFragmentDirections.toShareFragment(
                    backgroundlessImageUriList.toTypedArray(),
                    blendedImageUriList.toTypedArray(),
                    personalityList.toTypedArray()
                )
            findNavController().navigate(navAction)
            viewModel.onAfterNavigateForward()
        }
        bindNonNull(viewModel.sharingImagesListProperty) {
            // Navigation is posted to the UI thread because this observer may be called on another
            // thread.
            requireActivity().runOnUiThread {
                navigateToShareFromTriple(it)
            }
        }
        bind(viewModel.showBlockingProperty) {
            if (it) binding.blocking.show() else binding.blocking.hide()
        }
        // A single transformation result is handled by NavigateToBackgroundTransformation rather
        // than inline.
        bindNonNull(
            viewModel.backgroundTransformImageProperty,
            NavigateToBackgroundTransformation(viewModel, this)
        )
        bind(viewModel.showBillingViewsProperty) {
            if (it) {
                binding.watermarkClickPlace.show()
                binding.ivCropPremium.show()
                binding.ivBatchPremium.show()
            } else {
                binding.watermarkClickPlace.hide()
                binding.ivCropPremium.hide()
                binding.ivBatchPremium.hide()
            }
        }
        bindNonNull(viewModel.openPurchaseScreenProperty) {
            // Only a true value opens the purchase screen; false is ignored.
            if (it) {
                openPurchaseScreen()
                viewModel.onAfterNavigateForward()
            }
        }
        bindNonNull(viewModel.cachedBatchImageForCropProperty) { uriList ->
            batchCropUriList.clear()
            // The property's value, the same list passed as uriList, is copied and then set to
            // null, so each emission is consumed once.
            viewModel.cachedBatchImageForCropProperty.value!!.mapTo(batchCropUriList) {
                it ?: Uri.parse("")
            }
            viewModel.cachedBatchImageForCropProperty.value = null
        }
        bindNonNull(viewModel.cachedImageForCropProperty) {
            requireActivity().runOnUiThread {
                handleCroppedImage(it)
            }
        }
        // Both cached URI properties lead to the image chooser, the single one wrapped in a list
        // of one.
        bindNonNull(viewModel.cachedImageUriProperty) {
            navigateToProcessingMultiple(arrayListOf(it.first))
        }
        bindNonNull(viewModel.cachedImageUriPropertyList) {
            navigateToProcessingMultiple(it)
        }

        // Click Listeners
        binding.closeButton.onClick {
            args.toBundle().clear()
            findNavController().popBackStack()
        }
        binding.stopProgressBtn.onClick {
            args.toBundle().clear()
            findNavController().popBackStack()
        }
        binding.cropRotateBtn.onClick {
            isBGTransformClick = true
            binding.blocking.show()
            binding.saveProgressText.text = getString(R.string.preparing_images)
            viewModel.onBackgroundTransformClicked(selectedPosBGTransform)
        }
        binding.cropDimensionLayout.onClick {
            openCropScreen()
        }
        binding.batchModeLayout.onClick {
            selectMultipleImageFromGallery()
        }
        // Sets the initial Share or Purchase state; with no background chosen yet it is treated as
        // not free.
        setGetProVisibility(selectedBgPreview?.isFree ?: false)
        binding.shareButton.onClick { onShareButtonClick() }
        binding.initialPreview.onClick {
            viewModel.onInitialPreviewClicked()
        }
        binding.ivNoBg.onClick {
            // In batch mode this removes the blends from every image; for a single image it
            // returns to the no-background view and hides Purchase until a paid background is
            // chosen again.
            if (isBatchMode) removeBackgroundForBatchImages()
            else {
                setGetProVisibility(false)
                binding.toolbarTitle.text = getString(R.string.image_processing_finished_toolbar_title)
                viewModel.onInitialPreviewClicked()
            }
        }
        binding.purchaseBtn.onClick { openPurchaseScreen() }
        binding.watermarkClickPlace.onClick { openPurchaseScreen() }
        /**
         * Listener for cropped background images
         */
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<ArrayList<Uri?>>(
            "CROPPED_BG"
        )?.observe(viewLifecycleOwner) {
            handleCroppedBackgroundList(it)
        }
        findNavController().currentBackStackEntry?.savedStateHandle?.remove<ArrayList<Uri?>>("CROPPED_BG")
        /**
         * Listener for cropped foreground images
         */
        findNavController().currentBackStackEntry?.savedStateHandle?.let { bundle ->
            bundle.getLiveData<ArrayList<Uri?>>(
                "CROPPED_FG"
            ).observe(viewLifecycleOwner) {
                // The handle is passed along so the handler can remove CROPPED_FG once the result
                // has been applied.
                handleCroppedForegroundList(bundle, it)
            }
        }
    }

    /**
     * In batch mode a result with more than one URI is applied by index, and entries beyond
     * processingImageList are ignored. A result with one URI is applied to selectedPosBGTransform;
     * for example, a position of 1 with [u] blends u into item 1 and stores u at index 1 of both
     * URI lists where they are long enough. Outside batch mode the first URI goes to the view
     * model.
     */
    private fun handleCroppedBackgroundList(it: ArrayList<Uri?>) {
        if (isBatchMode) {
            if (it.size > 1) {
                it.forEachIndexed { index, uri ->
                    if (index < processingImageList.size) {
                        processingImageList[index].transformBlendedImage =
                            if (uri != null) viewModel.croppedBackgroundBatchImageObtained(
                                uri
                            ) else null
                        // Existing slots are overwritten; these lists never grow here. A null
                        // entry leaves its slots as they are.
                        if (uri != null && cropUriList.size > index)
                            cropUriList[index] = uri
                        if (uri != null && batchCropUriList.size > index)
                            batchCropUriList[index] = uri
                    }
                }
            } else {
                if (selectedPosBGTransform < processingImageList.size) {
                    processingImageList[selectedPosBGTransform].transformBlendedImage =
                        if (it != null) viewModel.croppedBackgroundBatchImageObtained(it[0]!!) else null
                    if (cropUriList.size > selectedPosBGTransform)
                        cropUriList[selectedPosBGTransform] = it[0]!!
                    if (batchCropUriList.size > selectedPosBGTransform)
                        batchCropUriList[selectedPosBGTransform] = it[0]!!
                }
            }
        } else viewModel.croppedBackgroundImageObtained(it[0]!!)

    }

    /**
     * Same per index update as for background crops but without the single entry case, and the
     * CROPPED_FG key is removed afterwards so the same result is not handled again when the
     * observer subscribes anew.
     */
    private fun handleCroppedForegroundList(bundle: SavedStateHandle, it: ArrayList<Uri?>) {
        if (isBatchMode) {
            it.forEachIndexed { index, uri ->
                if (index < processingImageList.size) {
                    processingImageList[index].transformBlendedImage =
                        if (uri != null) viewModel.croppedBackgroundBatchImageObtained(uri) else null
                }
                if (uri != null && batchCropUriList.size > index)
                    batchCropUriList[index] = uri
                if (uri != null) {
                    if (index < cropUriList.size)
                        cropUriList[index] = uri
                }
            }
        } else viewModel.croppedBackgroundImageObtained(it[0]!!)
        bundle.remove<ArrayList<Uri?>>("CROPPED_FG")
    }

    /**
     * The first list holds backgroundless images, the optional second list holds saved images and
     * becomes an empty array when null, and the third holds strings; each is passed in that order
     * to the share screen.
     */
    private fun navigateToShareFromTriple(it: Triple<ArrayList<Uri>, ArrayList<Uri>?, ArrayList<String>>) {
        val savedImageUriList = ArrayList<Uri>()
        it.second?.forEach {
            savedImageUriList.add(it)
        }
        val navAction =
            ImageProcessingFragmentDirections.toShareFragment(
                it.first.toTypedArray(),
                savedImageUriList.toTypedArray(),
                it.third.toTypedArray()
            )
        findNavController().navigate(navAction)
        viewModel.onAfterNavigateForward()
    }

    /**
     * In batch mode crops are collected one at a time. Example with three images: the first crop
     * gives size 1, so item 1 is requested; the second gives size 2, so item 2 is requested; the
     * third gives size 3, so all are sent to the crop screen. The request prefers
     * transformBlendedImage over blendedImage, and the property is nulled first so the next value
     * is seen as new.
     */
    private fun handleCroppedImage(it: Uri) {
        if (isBatchMode) {
            cropUriList.add(it)
            if (cropUriList.size < processingImageList.size) {
                viewModel.cachedImageForCropProperty.value = null
                viewModel.imageWithTransformedBgObtained(
                    processingImageList[cropUriList.size].let { processingItem ->
                        (processingItem.transformBlendedImage ?: processingItem.blendedImage)!!
                    },
                    cropUriList.size,
                    processingImageList[cropUriList.size].transformBlendedImage != null
                )
            } else {
                navigateToCrop(cropUriList)
                viewModel.cachedImageForCropProperty.value = null
            }
        } else {
            navigateToCrop(arrayListOf(it))
            viewModel.cachedImageForCropProperty.value = null
        }
    }

    /**
     * This runs inside a View.post callback on the main thread, so runOnUiThread applies the
     * update at once, before the counter is incremented. Example with two images: after image 0
     * the count is 1, so image 1 is blended; after image 1 the count is 2, so flags reset, the
     * count returns to 0 and the blended bitmaps are gathered.
     */
    private fun blendBatchImage(it: Bitmap) {
        requireActivity().runOnUiThread {
            updateProcessingImagesWithBlend(it)
        }
        blendingOriginalBatchImageCount += 1
        if (blendingOriginalBatchImageCount < processingImageList.size) {
            viewModel.onBackgroundPreviewClicked(
                selectedBgPreview!!,
                blendingOriginalBatchImageCount
            )
        } else {
            isImageBlending = false
            binding.processingBar.hide()
            blendingOriginalBatchImageCount = 0
            isBGBlendClick = false
            if (binding.ivNoBg.visibility != View.VISIBLE) {
                binding.ivNoBg.showWithAlphaAnimation(300L)
            }
            binding.toolbarTitle.text = getString(R.string.tap_to_edit)
            addCropList()
        }
    }

    /**
     * Only the item at the current blending index gets the bitmap, but every cell is notified.
     */
    private fun updateProcessingImagesWithBlend(it: Bitmap) {
        processingImageList.forEachIndexed { index, processingImageItem ->
            if (index == blendingOriginalBatchImageCount) {
                processingImageItem.blendedImage = it
            }
            processImageAdapter?.notifyItemChanged(index)
        }
    }

    /**
     * Example with a work area 1000 px high: a 1600x1200 bitmap is wide and taller than the area,
     * so the view height becomes 1000 and the width wraps; an 800x600 bitmap wraps its height and
     * gets width 0; a tall bitmap gets height 0 and wraps its width. Coil then loads the bitmap
     * into the view.
     */
    private fun showBlendedImage(it: Bitmap, view: ImageView) {
        if (it.width >= it.height) {
            view.layoutParams.height =
                if (it.height >= binding.workArea.height) binding.workArea.height else ViewGroup.LayoutParams.WRAP_CONTENT
            view.layoutParams.width =
                if (it.height >= binding.workArea.height) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        } else {
            view.layoutParams.height = 0
            view.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        view.context.imageLoader.enqueue(
            ImageRequest.Builder(view.context)
                .data(it).target(view).build()
        )
    }

    /**
     * PRO always shows Share. A batch without PRO always shows Purchase. A single image without
     * PRO shows Share only when the chosen background is free.
     */
    private fun setGetProVisibility(isFreeBackground: Boolean) {
        if (isBatchMode) {
            if (viewModel.activeSubscriptionPlanProperty.value == SubscriptionPlan.PRO) {
                binding.purchaseBtn.visibility = View.GONE
                binding.shareButton.visibility = View.VISIBLE
            } else {
                binding.purchaseBtn.visibility = View.VISIBLE
                binding.shareButton.visibility = View.GONE

            }
        } else {
            if (viewModel.activeSubscriptionPlanProperty.value == SubscriptionPlan.PRO) {
                binding.purchaseBtn.visibility = View.GONE
                binding.shareButton.visibility = View.VISIBLE
            } else {
                if (isFreeBackground) {
                    binding.purchaseBtn.visibility = View.GONE
                    binding.shareButton.visibility = View.VISIBLE
                } else {
                    binding.purchaseBtn.visibility = View.VISIBLE
                    binding.shareButton.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Clearing both blended bitmaps makes the grid show the backgroundless images again; the view
     * model is then told to show the initial batch preview.
     */
    private fun removeBackgroundForBatchImages() {
        processingImageList.forEach {
            it.transformBlendedImage = null
            it.blendedImage = null
        }
        processImageAdapter?.notifyDataSetChanged()
        binding.ivNoBg.hideWithAlphaAnimation(300L)
        binding.toolbarTitle.text = getString(R.string.image_processing_finished_toolbar_title)
        viewModel.onInitialPreviewClickedBatchMode()
    }

    /**
     * Collects one entry per image in grid order, with null where no blend exists, so indexes
     * match processingImageList.
     */
    private fun addCropList() {
        val bitmapList = ArrayList<Bitmap?>()
        processingImageList.forEach {
            bitmapList.add(it.blendedImage)
        }
        viewModel.imageWithBatchTransformedBgObtained(bitmapList)
    }

    /**
     * Batch without PRO always goes to purchase. Otherwise, with no background chosen, only PRO
     * shares; with a background chosen, a free one or PRO shares. Every share shows the blocking
     * overlay first.
     */
    private fun onShareButtonClick() {
        if (isBatchMode && viewModel.activeSubscriptionPlanProperty.value !== SubscriptionPlan.PRO) {
            openPurchaseScreen()
        } else {
            if (viewModel.selectedBackgroundPreviewProperty.value == null) {
                if (viewModel.activeSubscriptionPlanProperty.value == SubscriptionPlan.PRO) {
                    binding.blocking.show()
                    viewModel.onShareClicked(isBatchMode, processingImageList)
                } else {
                    openPurchaseScreen()
                }
            } else {
                if (viewModel.selectedBackgroundPreviewProperty.value?.isFree == true) {
                    binding.blocking.show()
                    viewModel.onShareClicked(isBatchMode, processingImageList)
                } else if (viewModel.activeSubscriptionPlanProperty.value == SubscriptionPlan.PRO) {
                    binding.blocking.show()
                    viewModel.onShareClicked(isBatchMode, processingImageList)
                } else {
                    openPurchaseScreen()
                }
            }
        }
    }

    /**
     * The title depends on whether the no-background button is visible; the batch grid has no
     * progress line, so processingBar is hidden instead.
     */
    private fun setReplaceBgLayoutForBatchMode() {
        if (binding.ivNoBg.visibility == View.VISIBLE) {
            binding.toolbarTitle.text = getString(R.string.tap_to_edit)
        } else {
            binding.toolbarTitle.text =
                getString(R.string.image_processing_finished_toolbar_title)
        }
        binding.processingBar.hide()
        binding.stopProgressBtn.hide()
        binding.closeButton.show()
        binding.themesList.showWithAlphaAnimation(500L)
        binding.themesList.isClickable = true
        binding.backgrounds.showWithAlphaAnimation(500L)
        binding.backgrounds.isClickable = true
    }

    private fun setReplaceBgLayout(it: Bitmap) {
        if (binding.ivNoBg.visibility == View.VISIBLE) {
            binding.toolbarTitle.text = getString(R.string.tap_to_edit)
        } else {
            binding.toolbarTitle.text =
                getString(R.string.image_processing_finished_toolbar_title)
        }
        // The sky variant also places the result into initialPreview.
        binding.processingImage.setImageBitmap(it)
        if (isSkyApp) {
            binding.initialPreview.setImage(it)
        }
        binding.progressLine.clearAnimation()
        binding.stopProgressBtn.hide()
        binding.closeButton.show()
        binding.progressLine.hide()
        binding.themesList.showWithAlphaAnimation(500L)
        binding.themesList.isClickable = true
        binding.backgrounds.showWithAlphaAnimation(500L)
        binding.backgrounds.isClickable = true
    }

    /**
     * RV adapter
     */
    private fun setPreviewBgAdapter() {
        // The themes adapter is rebuilt on each call, while the previews adapter is created only
        // once and reused when the view is recreated; both are bound to their view model lists.
        try {
            previewThemesAdapter = BackgroundThemeAdapter { viewModel.onThemeClicked(it) }
            bindAdapter(viewModel.themesListProperty, previewThemesAdapter!!)
            binding.themesList.adapter = previewThemesAdapter
            binding.themesList.layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
            if (previewImagesAdapter == null) {
                previewImagesAdapter = BackgroundPreviewAdapter(
                    { it, pos ->
                        /**
                         * Image processing with background click
                         */
                        if (isBatchMode) {
                            // A batch click starts blending from blendingOriginalBatchImageCount,
                            // which is 0 after a finished run, and discards earlier transform
                            // results and crops.
                            if (!isImageBlending) {
                                viewModel.selectedBackgroundPos.value = pos
                                binding.opacityPattern.hide()
                                selectedBgPreview = it
                                isBGBlendClick = true
                                isImageBlending = true
                                binding.processingBar.show()
                                cropUriList.clear()
                                processingImageList.forEachIndexed { index, processingImageItem ->
                                    processingImageItem.transformBlendedImage = null
                                    processImageAdapter?.notifyItemChanged(index)
                                }
                                viewModel.onBackgroundPreviewClicked(
                                    it,
                                    blendingOriginalBatchImageCount
                                )
                            }
                        } else {
                            // A single image click also updates the title and the Share or
                            // Purchase state for the chosen background.
                            viewModel.selectedBackgroundPos.value = pos
                            binding.opacityPattern.hide()
                            selectedBgPreview = it
                            isBGBlendClick = true
                            binding.toolbarTitle.text = getString(R.string.tap_to_edit)
                            setGetProVisibility(selectedBgPreview!!.isFree)
                            viewModel.onBackgroundPreviewClicked(
                                it,
                                blendingOriginalBatchImageCount
                            )
                        }
                    },
                    {
                        // The last callback handles the add-custom-background item: the view model
                        // is told, then the storage permission check leads to the gallery.
                        viewModel.onAddCustomBackgroundClicked()
                        addCustomPreviewBG()
                    })
            }
            bindAdapter(viewModel.imagePreviewsListProperty, previewImagesAdapter!!)
            binding.backgrounds.adapter = previewImagesAdapter
            binding.backgrounds.layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setProcessingAdapter() {
        // Two-column vertical staggered grid; the adapter wraps processingImageList itself, so
        // later changes need only notify calls.
        binding.imageList.layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        processImageAdapter = ProcessImageAdapter(
            processingImageList,
            requireActivity(), this
        )
        processImageAdapter!!.setHasStableIds(true)
        binding.imageList.adapter = processImageAdapter
    }

    private fun processingBatchImage() {
        // Guard that makes extra calls harmless once every image has been processed.
        if (processingBatchImageCount >= imageList.size) return
        viewModel.onMaskUriObtained(
            args.imageSource,
            imageList[processingBatchImageCount],
            binding.workArea.height,
            binding.workArea.width,
            processingBatchImageCount
        )
        // Only the item being processed carries the processing flag, so the grid marks one cell at
        // a time.
        processingImageList.forEachIndexed { index, processingImageItem ->
            processingImageItem.processing = index == processingBatchImageCount
            processImageAdapter?.notifyItemChanged(index)
        }
    }

    private fun updatingProcessedBatchImage(it: Bitmap) {
        processingImageList.forEachIndexed { index, processingImageItem ->
            if (index == processingBatchImageCount)
                processingImageItem.image = it
            processImageAdapter?.notifyItemChanged(index)
        }
    }


    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Only the first entry is read, because addCustomPreviewBG always launches this with a
            // single permission. An interrupted request gives no entry, and nothing is done.
            val permissionName = it.entries.firstOrNull()?.key ?: return@registerForActivityResult
            val isGranted = it.entries.first().value
            if (isGranted) {
                selectImageFromGallery()
            } else {
                if (!shouldShowRequestPermissionRationale(permissionName))
                    showPermissionDeniedAtAllDialog(permissionName)
            }
        }
    /**
     * A picked gallery image becomes a custom background for the current batch index; a cancelled
     * pick gives null and does nothing.
     */
    private val selectImageFromGalleryResult =
        registerForActivityResult(ActivityResultContracts.GetContent()) {
            it?.let { uri -> viewModel.customBGObtained(uri, processingBatchImageCount) }
        }
    private val selectMultipleImageFromGalleryResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                binding.saveProgressText.text = getString(R.string.preparing_images)
                binding.blocking.show()
                val data = it.data!!
                val imageUrisList = ArrayList<Uri>()
                // Several picked images arrive in clipData and a single one in data; each kind
                // goes to its own view model call.
                if (data.clipData != null) {
                    val count = data.clipData?.itemCount
                    for (i in 0 until count!!) {
                        imageUrisList.add(data.clipData!!.getItemAt(i).uri)
                    }
                    viewModel.onMultipleImageSelectedFromGallery(imageUrisList)
                } else {
                    val selectedImageUri = data.data!!
                    viewModel.onImageSelectedFromGallery(selectedImageUri)
                }
            }
        }

    private fun selectImageFromGallery() {
        selectImageFromGalleryResult.launch("image/*")
    }

    private fun addCustomPreviewBG() {
        // When the permission is already granted the gallery opens at once; otherwise the
        // permission name is passed to the request launcher.
        checkPermission(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            { selectImageFromGallery() },
            {
                requestPermissionLauncher.launch(
                    arrayOf(it)
                )
            })
    }

    private fun showErrorAndBack() {
        // The error dialog is shown and the screen is left right away.
        showBasicErrorDialog()
        findNavController().popBackStack()
    }

    private fun openPurchaseScreen() {
        // Uses the purchase route defined in ChooseImageFragmentDirections, then tells the view
        // model that navigation has happened.
        val navAction = ChooseImageFragmentDirections.toPurchaseFragment()
        findNavController().navigate(navAction)
        viewModel.onAfterNavigateForward()
    }

    private fun openCropScreen() {
        // Single image: stored crops reopen the crop screen and are cleared; otherwise a blended
        // image is requested for cropping at index 0 as not transformed, and the result comes back
        // through cachedImageForCropProperty; with no blend a toast is shown. Batch mode needs a
        // blend and sends batchCropUriList.
        if (!isBatchMode) {
            if (cropUriList.size > 0) {
                navigateToCrop(cropUriList)
                cropUriList.clear()
            } else if (viewModel.blendedImageProperty.value != null) {
                binding.blocking.show()
                binding.saveProgressText.text = getString(R.string.preparing_images)
                viewModel.imageWithTransformedBgObtained(
                    viewModel.blendedImageProperty.value!!,
                    0,
                    false
                )
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.image_not_found),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            if (viewModel.blendedImageProperty.value != null) {
                binding.blocking.show()
                binding.saveProgressText.text = getString(R.string.preparing_images)
                Log.e("batch CropUriList", batchCropUriList.size.toString())
                navigateToCrop(batchCropUriList)
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.image_not_found),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun navigateToCrop(uriList: ArrayList<Uri>) {
        val navAction =
            ImageProcessingFragmentDirections.toCropImageFragment(uriList.toTypedArray())
        findNavController().navigate(navAction)
        viewModel.onAfterNavigateForward()
    }

    private fun selectMultipleImageFromGallery() {
        // The final intent action is ACTION_GET_CONTENT with multiple selection allowed, because
        // the action set in the constructor is replaced.
        val intent = Intent(Intent.ACTION_CHOOSER)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        selectMultipleImageFromGalleryResult.launch(intent)
    }

    /**
     * Navigation is posted to the UI thread, while onAfterNavigateForward is called after
     * scheduling rather than inside the posted block.
     */
    private fun navigateToProcessingMultiple(imageList: ArrayList<Uri>) {
        requireActivity().runOnUiThread {
            binding.blocking.hide()
            findNavController().navigate(
                ImageProcessingFragmentDirections.toImageChooserFragment(
                    imageList.toTypedArray()
                )
            )

        }
        viewModel.onAfterNavigateForward()
    }

    override fun onCellClickListener(pos: Int) {
        // Taps are acted on only for a position inside the list whose item already has a blend;
        // other taps are ignored.
        if (pos <= processingImageList.count() - 1) {
            if (processingImageList[pos].blendedImage != null) {
                selectedPosBGTransform = pos
                isBGTransformClick = true; binding.blocking.show()
                binding.saveProgressText.text = getString(R.string.preparing_images)
                viewModel.onBackgroundTransformClicked(selectedPosBGTransform)
            }
        }
    }

    /**
     * shouldObtainUserSubscribedPlan is true only without PRO and with a paid background;
     * isSolidBackground is true when the selected preview's path contains the marker text. Both,
     * with the whole list and the chosen item's URI and path, go to the transformation screen.
     */
    private fun getBGTransformImage() {
        requireActivity().runOnUiThread {
            binding.blocking.hide()
        }
        isBGTransformClick = false
        var shouldObtainUserSubscribedPlan = false
        if (viewModel.activeSubscriptionPlanProperty.value != SubscriptionPlan.PRO) {
            shouldObtainUserSubscribedPlan =
                !viewModel.selectedBackgroundPreviewProperty.value!!.isFree
        }
        val isSolidBackground =
            viewModel.selectedBackgroundPreviewProperty.value!!.path.contains("#00000")
        requireActivity().runOnUiThread {
            findNavController().navigate(
                ImageProcessingFragmentDirections.toBackgroundTransformationFragment(
                    processingImageList.toTypedArray(),
                    processingImageList[selectedPosBGTransform].imageUri!!,
                    processingImageList[selectedPosBGTransform].imagePath!!,
                    selectedPosBGTransform,
                    isBatchMode,
                    shouldObtainUserSubscribedPlan,
                    isSolidBackground
                )
            )
            viewModel.onAfterNavigateForward()
        }
    }

    companion object {
        /**
         * Shared by every instance of this fragment and read in onViewCreated to replay the last
         * background click once.
         */
        var subscriptionStatus: Boolean = false
    }
}
