/*
 * Lets the user place a foreground image over a background image, then captures the composed view
 * as a bitmap, trims its margin-coloured border and hands it to the view model, which emits a
 * cached image that is returned to the previous screen under "CROPPED_BG". In batch mode the first
 * accepted image is followed by a dialog; choosing apply reuses the first saved placement to load,
 * wait for and capture each remaining image in turn. The state shared across these steps is
 * batchAllImageList, whose slots match processingImageList by index, and batchAllImageCount, which
 * walks those indexes.
 */
package com.dranevio.presentation.screens.background_transformation

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.github.greennick.properties.android.onClick
import com.github.greennick.properties.androidx.bindNonNull
import com.github.greennick.properties.androidx.bind
import com.dranevio.R
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.data.prefs.BatchSelectedProcessingImagePosition
import com.dranevio.data.util.PackageManager
import com.dranevio.databinding.FragmentBackgroundTransformationBinding
import com.dranevio.di.openBannerApp
import com.dranevio.presentation.hide
import com.dranevio.presentation.show
import com.dranevio.presentation.screens.chooseimage.ChooseImageFragmentDirections
import org.koin.androidx.viewmodel.ext.android.viewModel

class BackgroundTransformationFragment : Fragment() {

    /**
     * Set in onCreateView; the binding getter throws if it is read while this is null.
     */
    private var _binding: FragmentBackgroundTransformationBinding? = null

    private val binding get() = _binding!!

    private val args: BackgroundTransformationFragmentArgs by navArgs()

    private val viewModel: BackgroundTransformationFragmentViewModel by viewModel()

    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Decides the margin colour that removeMargins crops away; set from the navigation argument
     * each time background images arrive.
     */
    private var isBlackBgSelected = false
    /**
     * Stays false until the subscription binding sees PRO, so batch accepts open the purchase
     * screen until then.
     */
    private var isProPlan = false

    /**
     * Becomes true only when apply is pressed in the batch dialog; from then on each cached image
     * is stored at batchAllImageCount instead of the argument index.
     */
    private var isBatchAllImage = false
    private var batchAllImageCount = 0

    /**
     * Filled on the first accept only, and later given to every batch image in loadImage so they
     * all start from the same placement.
     */
    private var firstSelectedPos: BatchSelectedProcessingImagePosition? = null
    private var isSkyApp = false

    /**
     * Defaults to true and keeps that value when isSkyApp is set, because only the other branch
     * copies the argument.
     */
    var isBatchMode = true

    /**
     * Holds one slot per processing image; unfilled slots remain null.
     */
    private val batchAllImageList = arrayListOf<Uri?>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBackgroundTransformationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // isSkyApp is true when the package name contains "sky"; it hides the object chooser and
        // changes what accept does.
        isSkyApp = PackageManager().getPackageName().contains("sky")
        // Pre-filling with nulls lets later writes go to any index without an out-of-bounds error.
        for (i in 0 until args.processingImageList.size) {
            batchAllImageList.add(null)
        }

        if (isSkyApp) {
            binding.rgObjectChoose.visibility = View.INVISIBLE
        } else {
            isBatchMode = args.isBatchMode
        }

        // Runs for each non-null pair of background and foreground images, including the ones
        // loadImage requests for batch items; the placement always comes from the argument index,
        // not from batchAllImageCount.
        bindNonNull(viewModel.backgroundImagesProperty) { (backgroundImage, foregroundImage) ->
            binding.backgroundImageView.setImages(
                backgroundImage,
                foregroundImage,
                viewModel.getProcessingImagePosition(args.backgroundImageCount)
            )

            binding.backgroundImageView.setWaterMarkNeeded(viewModel.isWaterMarkNeeded.value)

            isBlackBgSelected = args.isBlackBgSelected
            if (isBlackBgSelected) {
                binding.backgroundImageView.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.transparent_black_4
                    )
                )
            }

            // After new images are set, any stored transformation state is applied again on top of
            // them.
            viewModel.transformationStateProperty.value?.let { binding.backgroundImageView.setTransformationState(it) }
        }

        // Optimized images only trigger a reapply of the current transformation state; the images
        // themselves are not used here.
        bindNonNull(viewModel.optimizedBackgroundImagesProperty) {
            viewModel.transformationStateProperty.value?.let { binding.backgroundImageView.setTransformationState(it) }
        }



        // Each emission is one finished image; where it is stored and what happens next depends on
        // isBatchMode and isBatchAllImage.
        bindNonNull(viewModel.cachedImageWithTransformedBackgroundProperty) {

            if (!isBatchMode) {
                // Single mode writes to the argument index, sends back just the non-null entries
                // and leaves the screen.
                batchAllImageList[args.backgroundImageCount] = it
                this.findNavController()
                    .previousBackStackEntry?.savedStateHandle?.set(
                        "CROPPED_BG",
                        batchAllImageList.filterNotNull()
                    )
                findNavController().popBackStack()
            } else {

                if (isBatchAllImage) {
                    batchAllImageList[batchAllImageCount] = it
                    batchAllImageCount++
                } else {
                    batchAllImageList[args.backgroundImageCount] = it
                }

                // First batch image: the blocking overlay is removed and the user chooses between
                // processing the rest and leaving.
                if (!isBatchAllImage) {
                    requireActivity().runOnUiThread {
                        binding.blocking.hide()
                        showBatchDialog()
                    }
                } else {
                    // Skips the index the user edited by hand. Example with three images and a
                    // hand-edited index 1: after index 0 is stored the count becomes 1, matches,
                    // and moves to 2; after index 2 it is 3 and the list is returned.
                    if (batchAllImageCount == args.backgroundImageCount) {
                        batchAllImageCount++
                    }
                    if (batchAllImageCount < args.processingImageList.size) {
                        if (isAdded && isVisible) {
                            loadImage()
                        }
                        // The capture waits 5000 ms after the next image is requested; if the
                        // fragment is no longer added and visible, both load and capture are
                        // skipped and no further image is produced.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (isAdded && isVisible) {
                                cropImage()
                            }
                        }, 5000L)
                    } else {
                        // The batch path returns the whole list in index order, nulls included,
                        // while the single path and the dialog's close path pass only non-null
                        // entries.
                        this.findNavController()
                            .previousBackStackEntry?.savedStateHandle?.set(
                                "CROPPED_BG",
                                batchAllImageList
                            )
                        findNavController().popBackStack()
                    }
                }
            }
        }


        // FREE shows the ad banner and the watermark tap area, PRO hides both; other values change
        // nothing.
        bind(viewModel.subscriptionPlanProperty) {
            when (it) {
                SubscriptionPlan.FREE -> {
                    isProPlan = false
                    binding.adBanner.show()
                    binding.watermarkClickPlace.show()
                }

                SubscriptionPlan.PRO -> {
                    isProPlan = true
                    binding.adBanner.hide()
                    binding.watermarkClickPlace.hide()
                }

                else -> Unit
            }
        }

        // Size measurement and the first image load wait for layout: they run at once if the root
        // is already laid out, otherwise on its first layout change.
        with(binding.root) {
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                screenWidth = width
                val tv = TypedValue()
                if (requireActivity().theme.resolveAttribute(
                        android.R.attr.actionBarSize,
                        tv,
                        true
                    )
                ) {
                    val actionBarHeight: Int = TypedValue.complexToDimensionPixelSize(
                        tv.data,
                        this@BackgroundTransformationFragment.resources.displayMetrics
                    )
                    // Height excludes the action bar size only when the theme resolves that
                    // attribute; otherwise screenHeight stays 0.
                    screenHeight = height - actionBarHeight
                }
                // Starts loading the images from the arguments; its results arrive through
                // backgroundImagesProperty.
                viewModel.onInitViewFinished(
                    args.backgroundlessImageUri,
                    args.backgroundImagePath,
                    args.isWatermarkNeeded
                )
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first, so measurement and the load run once
                        // even if layout changes again.
                        v.removeOnLayoutChangeListener(this)
                        screenWidth = v.width
                        val tv = TypedValue()
                        if (requireActivity().theme.resolveAttribute(
                                android.R.attr.actionBarSize,
                                tv,
                                true
                            )
                        ) {
                            val actionBarHeight: Int = TypedValue.complexToDimensionPixelSize(
                                tv.data,
                                this@BackgroundTransformationFragment.resources.displayMetrics
                            )
                            screenHeight = v.height - actionBarHeight

                        }
                        viewModel.onInitViewFinished(
                            args.backgroundlessImageUri,
                            args.backgroundImagePath,
                            args.isWatermarkNeeded
                        )
                    }
                })
            }
        }

        binding.acceptButton.onClick {
            if (isSkyApp) {
                binding.blocking.show()
                // This path takes the view's own result bitmap: no margin trimming, no saved
                // placement and no firstSelectedPos.
                binding.backgroundImageView.getResultBitmap { bitmap ->
                    viewModel.imageWithTransformedBgObtained(
                        bitmap,
                        args.backgroundImageCount,
                        isBatchMode
                    )
                }
            } else {
                if (isBatchMode) {
                    // A non-PRO user in batch mode is sent to purchase and nothing is captured.
                    if (!isProPlan) {
                        openPurchaseScreen()
                        return@onClick
                    } else {

                        // The frame is hidden and foreground transforming stopped before the
                        // capture, which runs 50 ms later on the main looper.
                        binding.backgroundImageView.setFrameVisible(false)
                        binding.backgroundImageView.onFgTransformingStop()
                        Handler(Looper.getMainLooper()).postDelayed({
                            binding.blocking.show()
                            val processingImagePosition = binding.backgroundImageView.currentImagePosition
                            // Only the first accept records the sizes and placement; later accepts
                            // keep the stored value.
                            if (firstSelectedPos == null) {
                                firstSelectedPos = BatchSelectedProcessingImagePosition(
                                    binding.backgroundImageView.currentImageHeight,
                                    binding.backgroundImageView.currentImageWidth,
                                    binding.backgroundImageView.currentFgImageHeight,
                                    binding.backgroundImageView.currentFgImageWidth,
                                    processingImagePosition
                                )

                            }
                            // The placement is stored under the argument index so the view model
                            // can look it up when the images are set again.
                            viewModel.saveProcessingImagePosition(processingImagePosition, args.backgroundImageCount)
                            // PixelCopy needs API 26, so older devices read the view's drawing
                            // cache instead; both results go through removeMargins.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getBitmapFromView(
                                    binding.backgroundImageView,
                                    requireActivity()
                                ) { bitmap: Bitmap ->
                                    removeMargins(bitmap)?.let {
                                        viewModel.imageWithTransformedBgObtained(
                                            it,
                                            args.backgroundImageCount,
                                            isBatchMode
                                        )
                                    }
                                }
                            } else {
                                removeMargins(getBitmap(binding.backgroundImageView))?.let {
                                    viewModel.imageWithTransformedBgObtained(
                                        it,
                                        args.backgroundImageCount,
                                        isBatchMode
                                    )
                                }
                            }
                        }, 50L)
                    }
                } else {
                    // Same capture sequence as the batch branch, without the PRO check.
                    binding.backgroundImageView.setFrameVisible(false)
                    binding.backgroundImageView.onFgTransformingStop()
                    Handler(Looper.getMainLooper()).postDelayed({
                        binding.blocking.show()
                        val processingImagePosition =
                            binding.backgroundImageView.currentImagePosition

                        if (firstSelectedPos == null) {

                            firstSelectedPos =
                                BatchSelectedProcessingImagePosition(
                                    binding.backgroundImageView.currentImageHeight,
                                    binding.backgroundImageView.currentImageWidth,
                                    binding.backgroundImageView.currentFgImageHeight,
                                    binding.backgroundImageView.currentFgImageWidth,
                                    processingImagePosition
                                )

                        }

                        viewModel.saveProcessingImagePosition(
                            processingImagePosition,
                            args.backgroundImageCount
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            getBitmapFromView(
                                binding.backgroundImageView,
                                requireActivity()
                            ) { bitmap: Bitmap ->
                                removeMargins(bitmap)?.let {
                                    viewModel.imageWithTransformedBgObtained(
                                        it,
                                        args.backgroundImageCount,
                                        isBatchMode
                                    )
                                }
                            }
                        } else {
                            removeMargins(getBitmap(binding.backgroundImageView))?.let {
                                viewModel.imageWithTransformedBgObtained(
                                    it,
                                    args.backgroundImageCount,
                                    isBatchMode
                                )
                            }
                        }
                    }, 50L)
                }
            }
        }

        // Leaving here sets no "CROPPED_BG" result on the previous entry.
        binding.closeButton.onClick {
            findNavController().popBackStack()
        }


        binding.adBanner.onClick { openBannerApp() }

        // Checking the background button passes true, the foreground button false; any other id
        // changes nothing.
        binding.rgObjectChoose.setOnCheckedChangeListener { _, i ->
            when (i) {
                binding.background.id -> {
                    binding.backgroundImageView.setBackgroundTransforming(true)
                }

                binding.foreground.id -> {
                    binding.backgroundImageView.setBackgroundTransforming(false)
                }
            }
        }
    }


    /**
     * Captures whatever the view shows when called, so loadImage for the same batchAllImageCount
     * must have run first; the result is tagged with that index.
     */
    private fun cropImage() {
        requireActivity().runOnUiThread { binding.backgroundImageView.setEditingDisable() }
        // The current placement is saved under the batch index before the capture, matching what
        // the argument path does on accept.
        viewModel.saveProcessingImagePosition(
            binding.backgroundImageView.currentImagePosition,
            batchAllImageCount
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getBitmapFromView(
                binding.backgroundImageView,
                requireActivity()
            ) { bitmap: Bitmap ->
                removeMargins(bitmap)?.let {
                    viewModel.imageWithTransformedBgObtained(
                        it,
                        batchAllImageCount,
                        isBatchMode
                    )
                }
            }
        } else {
            removeMargins(getBitmap(binding.backgroundImageView))?.let {
                viewModel.imageWithTransformedBgObtained(
                    it,
                    batchAllImageCount,
                    isBatchMode
                )
            }
        }
    }


    /**
     * Requests the batch image at batchAllImageCount; the !! makes it throw if that entry has no
     * URI or path.
     */
    private fun loadImage() {
        viewModel.onInitViewFinished(
            args.processingImageList[batchAllImageCount].imageUri!!,
            args.processingImageList[batchAllImageCount].imagePath!!,
            args.isWatermarkNeeded
        )
        requireActivity().runOnUiThread {
            // Applies the placement recorded on the first accept and turns editing off, since
            // batch images are not adjusted by hand.
            binding.backgroundImageView.setFirstPosition(firstSelectedPos)
            binding.backgroundImageView.setEditingDisable()
        } }


    // Crops the uniform background-coloured margins from every side of the bitmap
    fun removeMargins(bmp: Bitmap): Bitmap {
        // The margin colour is the parsed literal when a black background was chosen, opaque black
        // otherwise; pixels are compared exactly, so any pixel differing even slightly counts as
        // content.
        val marginColor = if (isBlackBgSelected) {
            Color.parseColor("#99000000")
        } else {
            Color.BLACK
        }
        val imgHeight: Int = bmp.height
        val imgWidth: Int = bmp.width
        // Both picArray and the transposed columns hold every pixel, so memory use is about twice
        // width times height ints.
        val picArray = IntArray(bmp.width * bmp.height)
        val columns = Array(
            bmp.width
        ) { IntArray(bmp.height) }
        var x = 0
        var y = 0
        bmp.getPixels(picArray, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        // getPixels fills picArray row by row, so index i maps to x = i % width and y = i / width,
        // and columns is indexed columns[x][y]. For a width of 4, i = 6 lands in columns[2][1].
        for (i in picArray.indices) {
            columns[x][y] = picArray[i]
            x++
            if (x >= bmp.width) {
                x = 0
                y++
                if (y >= bmp.height) {
                    // Stops copying once y passes the last row.
                    break
                }
            }
        }
        var top = 0
        var isBreak = false
        var j = 0
        // top is the first row with any non-margin pixel; if every row is margin it stays 0, as do
        // bottom, left and right, and the full bitmap is returned.
        while (j < columns[0].size && !isBreak) {
            for (i in columns.indices) {
                if (columns[i][j] != marginColor) {
                    top = j
                    isBreak = true
                    break
                }
            }
            j++
        }
        var bottom = 0
        isBreak = false
        j = columns[0].size - 1
        while (j >= 0 && !isBreak) {
            for (i in columns.indices) {
                if (columns[i][j] != marginColor) {
                    // bottom and right are distances from the far edge, not coordinates, so the
                    // crop size below is size minus both offsets. For a height of 100, a last
                    // content row of 89 and a top of 10, bottom is 10 and the crop height is 100 -
                    // 10 - 10 = 80.
                    bottom = imgHeight - j - 1
                    isBreak = true
                    break
                }
            }
            j--
        }
        var left = 0
        isBreak = false
        var i = 0
        // left and right mirror top and bottom over columns. For a width of 50 with content from
        // column 5 to 44, left is 5, right is 50 - 44 - 1 = 5 and the crop width is 40.
        while (i < columns.size && !isBreak) {
            for (j in columns[0].indices) {
                if (columns[i][j] != marginColor) {
                    left = i
                    isBreak = true
                    break
                }
            }
            i++
        }
        var right = 0
        isBreak = false
        i = columns.size - 1
        while (i >= 0 && !isBreak) {
            for (j in columns[0].indices) {
                if (columns[i][j] != marginColor) {
                    right = imgWidth - i - 1
                    isBreak = true
                    break
                }
            }
            i--
        }
        // The crop keeps the rectangle from (left, top) whose size subtracts both offsets on each
        // axis.
        return Bitmap.createBitmap(
            bmp,
            left,
            top,
            bmp.width - right - left,
            bmp.height - bottom - top
        )
    }

    private fun getBitmap(view : View): Bitmap {
        // This reads the given view's own drawing cache, so the bitmap covers only that view,
        // as PixelCopy's does.
        // set drawingCacheEnabled to true
        view.isDrawingCacheEnabled = true
        // The bitmap is taken while the cache is on; the next line turns the cache back off.
        val bitmap = Bitmap.createBitmap(view.drawingCache)
        view.isDrawingCacheEnabled = false
        // return bitmap
        return bitmap
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getBitmapFromView(
        view: View,
        activity: Activity,
        callback: (Bitmap) -> Unit
    ) {

        // Nothing happens when the activity has no window. The copy is read from the window
        // surface at the view's window coordinates and sized to the view. When the copy fails,
        // the view's drawing cache is handed on instead.
        activity.window?.let { window ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The view's top-left in window coordinates anchors the copy rectangle. A 1080 by 1500
            // view at (0, 120) gives Rect(0, 120, 1080, 1620).
            val locationOfViewInWindow = IntArray(2)
            view.getLocationInWindow(locationOfViewInWindow)
            try {
                // The result listener runs on a main-looper Handler, so the callback always runs
                // on the main thread.
                PixelCopy.request(window, Rect(locationOfViewInWindow[0], locationOfViewInWindow[1], locationOfViewInWindow[0] + view.width, locationOfViewInWindow[1] + view.height), bitmap, { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        callback(bitmap)
                    } else {
                        callback(getBitmap(view))
                    }

                }, Handler(Looper.getMainLooper() )) }catch (e : IllegalArgumentException){
                // An IllegalArgumentException from PixelCopy.request is logged, and the drawing
                // cache is handed on.
                e.printStackTrace()
                callback(getBitmap(view))
            }
        }

    }

    private fun openPurchaseScreen() {
        // Opens the purchase screen through a ChooseImageFragmentDirections action; the accept
        // press ends there.
        findNavController().navigate(ChooseImageFragmentDirections.toPurchaseFragment())
    }

    private fun showBatchDialog() {
        // The dialog cannot be cancelled, so it closes only through apply or close.
        val dialog = Dialog( requireActivity(), android.R.style.Theme_Translucent)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_batch_popup_layout)
        val tvApply: TextView = dialog.findViewById<View>(R.id.tv_apply) as TextView
        val ivClose: ImageView = dialog.findViewById<View>(R.id.iv_close) as ImageView

        // Apply starts the batch loop: the next index is loaded, captured after 5000 ms, and each
        // emitted image then drives the next step through the
        // cachedImageWithTransformedBackgroundProperty binding.
        tvApply.setOnClickListener {
            dialog.dismiss()
            isBatchAllImage = true
            requireActivity().runOnUiThread {
                binding.blocking.hide()
                binding.processingBar.show()
                binding.waitText.visibility = View.VISIBLE
                // Accept and the object chooser are made unclickable while the batch runs.
                binding.acceptButton.isClickable = false
                binding.rgObjectChoose.isClickable = false
            }
            // Same skip of the hand-edited index as in the emission handler; with one image, or
            // when the only remaining index is the edited one, the list goes straight back.
            if (batchAllImageCount == args.backgroundImageCount) {
                batchAllImageCount++
            }
            if (batchAllImageCount < args.processingImageList.size) {
                if (isAdded && isVisible) {
                    loadImage()
                }
                Handler(Looper.getMainLooper()).postDelayed({
                        if (isAdded && isVisible) {
                            cropImage()
                        }
                }, 5000L)
            } else {
                this.findNavController()
                    .previousBackStackEntry?.savedStateHandle?.set("CROPPED_BG", batchAllImageList)
                findNavController().popBackStack()
            }
        }
        // Close returns only the images finished so far, which here is the one the user edited,
        // and leaves the screen.
        ivClose.setOnClickListener {
            dialog.dismiss()
            this.findNavController()
                .previousBackStackEntry?.savedStateHandle?.set(
                    "CROPPED_BG",
                    batchAllImageList.filterNotNull()
                )
            findNavController().popBackStack()
        }
        dialog.show()
    }


}
