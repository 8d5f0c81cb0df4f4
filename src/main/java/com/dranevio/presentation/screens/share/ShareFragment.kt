/*
 * Shows the result screen after image processing, with previews of a backgroundless image and an
 * optional blended image plus save, share and navigation actions. Navigation args carry a
 * personality list and the image URIs. onViewCreated decodes those URIs into bitmaps, hands them
 * to ShareFragmentViewModel, and binds view-model properties, so the view model decides when to
 * share, lock the save button or show errors, while the fragment builds the intents. More than one
 * personality switches to batch mode, which hides both previews and shares every URI in one send.
 * Each share opens a chooser that reports the picked target to ShareIntentReceiver through a
 * broadcast PendingIntent, after granting URI access to resolving packages.
 */
package com.dranevio.presentation.screens.share

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.github.greennick.properties.android.onClick
import com.github.greennick.properties.androidx.bind
import com.github.greennick.properties.androidx.bindNonNull
import com.github.greennick.properties.androidx.bindOnTrue
import com.dranevio.R
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.data.util.PackageManager
import com.dranevio.databinding.FragmentShareBinding
import com.dranevio.di.openBannerApp
import com.dranevio.presentation.ShareIntentReceiver
import com.dranevio.presentation.checkPermission
import com.dranevio.presentation.getBitmapFromUri
import com.dranevio.presentation.hide
import com.dranevio.presentation.initMenuItems
import com.dranevio.presentation.openSettingsPopUp
import com.dranevio.presentation.show
import com.dranevio.presentation.showBasicErrorDialog
import com.dranevio.presentation.showPermissionDeniedAtAllDialog
import org.koin.androidx.viewmodel.ext.android.viewModel

class ShareFragment : Fragment() {

    private val args: ShareFragmentArgs by navArgs()

    private val viewModel: ShareFragmentViewModel by viewModel()

    /**
     * Set once in onViewCreated: true when the personality array has more than one entry, e.g.
     * size 3. It then suppresses the previews, the overlay hiding on save, and the saved messages.
     */
    private var isBatchMode = false
    /**
     * True when the package name contains "sky". It only controls whether startSameImageButton is
     * visible.
     */
    private var isSkyApp = false

    private var _binding: FragmentShareBinding? = null
    /**
     * Non-null from onCreateView until onDestroyView; reading it outside that throws
     * NullPointerException.
     */
    private val binding: FragmentShareBinding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentShareBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not retained. Any binding access
        // after this throws.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isSkyApp = PackageManager().getPackageName().contains("sky")
        if (isSkyApp) binding.startSameImageButton.visibility = View.VISIBLE
        else binding.startSameImageButton.visibility = View.GONE

        if (args.personality.size > 1) {
            isBatchMode = true
            binding.blendedPreivew.visibility = View.GONE
            binding.backgroundlessPreview.visibility = View.GONE
        }

        // The overlay is hidden before the dialog so a failed operation does not leave the screen
        // blocked.
        bindNonNull(viewModel.showErrorDialogProperty) {
            binding.blockingOverlay.hide()
            showBasicErrorDialog()
        }

        // In batch mode the overlay stays up here; it is then cleared by hideBlockingLayerProperty
        // or by the needLockSaveButtonProperty handler. The saved message appears only for PRO
        // users in single mode.
        bindOnTrue(viewModel.backgroundlessImagesSavedLocally) {
            if (!isBatchMode) {
                binding.blockingOverlay.hide()
            }
            if (viewModel.subscriptionPlanProperty.value == SubscriptionPlan.PRO && !isBatchMode) {
                binding.bglessSavedMessage.show()
            }
        }

        // These view updates are posted through runOnUiThread, unlike the backgroundless handler.
        // The blended saved message also needs a non-null blendedImageUri.
        bindOnTrue(viewModel.blendedImageSavedLocally) {
            if (!isBatchMode)
                requireActivity().runOnUiThread { binding.blockingOverlay.hide() }
            if (args.blendedImageUri != null) {
                if (!isBatchMode) {
                    requireActivity().runOnUiThread { binding.blendedSavedMessage.show() }
                }
            }
        }

        // Either branch clears the overlay: lockSaveButton hides it inside its own UI-thread
        // block, and the false branch hides it directly.
        bind(viewModel.needLockSaveButtonProperty) {
            if (it) {
                lockSaveButton()
            } else {
                binding.blockingOverlay.hide()
                unlockSaveButton()
            }
        }
        bindNonNull(viewModel.selectBglessPreviewProperty) {
            binding.backgroundlessPreview.setCircleSelected(it)
        }
        bindNonNull(viewModel.selectBlendedPreviewProperty) {
            binding.blendedPreivew.setCircleSelected(it)
        }
        // One signal serves both modes. Batch mode sends every URI, while single mode sends the
        // first backgroundless URI and the first blended URI.
        bindOnTrue(viewModel.shareBothImagesProperty) {
            if (isBatchMode) shareBatchImages() else shareImages()
        }
        bindOnTrue(viewModel.shareBackgroundlessImageProperty) {
            // Only the first backgroundless URI is shared. An empty array skips both the share and
            // the view-model notification.
            if (args.backgroundlessImageUri.toList().isNotEmpty()) {
                shareSingleImage(args.backgroundlessImageUri.toList()[0])
                viewModel.onBglessImageShared()
            }
        }
        bindOnTrue(viewModel.shareBlendedImageProperty) {
            // Needs a non-null blended URI array and at least one personality. The first blended
            // URI is shared, and the first personality is reported to the view model.
            args.blendedImageUri?.also {
                if (args.personality.toList().isNotEmpty()) {
                    shareSingleImage(it.toList()[0])
                    viewModel.onBlendedImageShared(args.personality[0])
                }
            }
        }
        bindOnTrue(viewModel.hideBlockingLayerProperty) {
            binding.blockingOverlay.hide()
        }

        // The pair holds the backgroundless bitmap first and an optional blended bitmap second.
        // The blended preview is revealed only outside batch mode, matching the hiding done at
        // setup.
        bindNonNull(viewModel.optimizedImagesProperty) { images ->
            binding.backgroundlessPreview.setImage(images.first)
            images.second?.let { blended ->
                if (!isBatchMode) {
                    binding.blendedPreivew.show()
                    binding.blendedPreivew.setImage(blended)
                }
            }
        }

        // FREE shows the ad banner and purchase button and closes the backgroundless circle; PRO
        // reverses all three. Any other value leaves the views as they are.
        bind(viewModel.subscriptionPlanProperty) {
            when (it) {
                SubscriptionPlan.FREE -> {
                    binding.adBanner.show()
                    binding.backgroundlessPreview.setCircleClosed(true)
                    binding.purchaseBtn.show()
                }
                SubscriptionPlan.PRO -> {
                    binding.adBanner.hide()
                    binding.backgroundlessPreview.setCircleClosed(false)
                    binding.purchaseBtn.hide()
                }
                else -> {}
            }
        }

        // Every URI is decoded here, in array order, on the thread running onViewCreated. The view
        // model receives both lists and later publishes the optimized previews.
        viewModel.bitmapsObtained(
            args.backgroundlessImageUri.map { it.getBitmapFromUri(requireContext()) },
            args.blendedImageUri!!.map { it.getBitmapFromUri(requireContext()) }
        )

        binding.saveLocallyButton.onClick {
            // Judging by the lambdas, the first saves all personalities (copied into an
            // ArrayList), and the second asks for the permission. A later grant re-runs the same
            // save from requestPermissionLauncher.
            checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                { viewModel.saveLocalButtonClicked(ArrayList(args.personality.toList())) },
                { requestPermissionLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) }
            )
        }

        binding.shareButton.onClick {
            viewModel.shareClicked()
        }

        binding.backButton.onClick {
            findNavController().popBackStack()
        }

        // The view model drops its start-over image, then the chooser screen opens with an empty
        // URI array so nothing is preselected.
        binding.startOverButton.onClick {
            viewModel.removeStartOverImage()
            findNavController().navigate(
                ShareFragmentDirections.toImageChooserFragment(arrayListOf<Uri>().toTypedArray())
            )
        }

        // Reprocesses the current image by passing its URI and source as a one-element array to
        // the processing screen. It reads processingImage from the view model, so that value must
        // be set when this button is tapped.
        binding.startSameImageButton.onClick {
            val processingImage = viewModel.processingImage!!
            val imageList = ArrayList<Uri>()
            imageList.add(processingImage.imageUri)
            findNavController().navigate(
                ShareFragmentDirections.toImageProcessingFragment(
                    imageList.toTypedArray(),
                    processingImage.source
                )
            )
        }

        binding.settingsImgBtn.onClick {
            openSettingsPopUp(binding.settingsImgBtn, initMenuItems("ShareFragment"))
        }

        binding.feedbackButton.onClick {
            viewModel.onNavigationClicked()
            findNavController().navigate(ShareFragmentDirections.toFeedbackFragment())
        }

        // For non-PRO users a tap on the backgroundless preview opens the purchase screen. A tap
        // on the blended preview below does nothing for them.
        binding.backgroundlessPreview.onClick {
            if (viewModel.subscriptionPlanProperty.value == SubscriptionPlan.PRO)
                viewModel.bglessPreviewClicked()
            else openPurchaseScreen()
        }

        binding.blendedPreivew.onClick {
            if (viewModel.subscriptionPlanProperty.value == SubscriptionPlan.PRO)
                viewModel.blendedPreviewClicked()
        }

        binding.adBanner.onClick { openBannerApp() }

        binding.purchaseBtn.onClick { openPurchaseScreen() }
    }

    /**
     * All steps run inside runOnUiThread, because the property observed at the call site may fire
     * off the main thread.
     */
    private fun lockSaveButton() {
        binding.saveLocallyButton.apply {
            requireActivity().runOnUiThread {
                binding.blockingOverlay.hide()
                this.setTitle(R.string.saved_to_gallery)
                this.setIcon(R.drawable.ic_check)
                this.lock()
            }
        }
    }

    private fun unlockSaveButton() {
        binding.saveLocallyButton.apply {
            this.setTitle(R.string.save_locally)
            this.setIcon(R.drawable.ic_save_locally)
            this.unlock()
        }
    }

    // Lets the chooser report the selected share target to ShareIntentReceiver
    private fun getPendingIntent(): PendingIntent {
        val pendingIntentIntent = Intent(requireContext(), ShareIntentReceiver::class.java)

        // Android 12 (S) and later require an explicit mutability flag, so FLAG_MUTABLE is added
        // there. With request code 0 and FLAG_UPDATE_CURRENT, every call returns the same
        // PendingIntent with its extras refreshed.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        return PendingIntent.getBroadcast(
            requireContext(),
            0,
            pendingIntentIntent,
            flags
        )
    }

    /**
     * Merges all URIs into one ACTION_SEND_MULTIPLE. For example, two backgroundless and two
     * blended URIs become a four-item EXTRA_STREAM list.
     */
    private fun shareBatchImages() {
        val imageUriList = ArrayList<Uri>()
        imageUriList.addAll(args.backgroundlessImageUri)
        if (args.blendedImageUri != null) imageUriList.addAll(args.blendedImageUri!!)
        val chooserIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            this.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "image/*"
        }
        val intent = Intent.createChooser(
            chooserIntent,
            this.requireContext().getString(R.string.share_images_to),
            getPendingIntent().intentSender
        )
        // The explicit grants cover only the first backgroundless URI and, when present, the first
        // blended URI. The other URIs rely on the read flag set on the inner intent.
        if (args.blendedImageUri!!.isNotEmpty()) {
            intent.grantPermissionForShare(
                args.backgroundlessImageUri[0],
                args.blendedImageUri!![0]
            )
        } else {
            intent.grantPermissionForShare(args.backgroundlessImageUri[0])
        }
        startActivity(intent)

        // Batch shares are reported with the first personality only.
        viewModel.onImagesShared(args.personality[0])
    }

    private fun shareImages() {
        // A null blended array falls back to a single-image share. An empty array still uses a
        // multiple-send, but with only the backgroundless URI.
        args.blendedImageUri?.let {
            val firstShareIntent = Intent().apply {
                action = Intent.ACTION_SEND_MULTIPLE
                if (it.isNotEmpty())
                    putParcelableArrayListExtra(
                        Intent.EXTRA_STREAM,
                        arrayListOf(args.backgroundlessImageUri[0], it[0])
                    )
                else putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    arrayListOf(args.backgroundlessImageUri[0])
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "image/*"
            }
            val intent = Intent.createChooser(
                firstShareIntent,
                this.requireContext().getString(R.string.share_images_to),
                getPendingIntent().intentSender
            )
            if (it.isNotEmpty()) {
                intent.grantPermissionForShare(
                    args.backgroundlessImageUri[0],
                    it[0]
                )
            } else {
                intent.grantPermissionForShare(args.backgroundlessImageUri[0])
            }
            startActivity(intent)

            viewModel.onImagesShared(args.personality[0])
        } ?: run {
            if (args.backgroundlessImageUri.isNotEmpty()) {
                shareSingleImage(args.backgroundlessImageUri[0])
                viewModel.onBglessImageShared()
            }
        }
    }

    /**
     * Sends exactly one URI with ACTION_SEND, using a separate chooser title string from the
     * multi-image shares.
     */
    private fun shareSingleImage(image: Uri) {
        val chooserIntent = Intent().apply {
            action = Intent.ACTION_SEND
            this.putExtra(Intent.EXTRA_STREAM, image)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "image/*"
        }
        val intent = Intent.createChooser(
            chooserIntent,
            this.requireContext().getString(R.string.share_image_to),
            getPendingIntent().intentSender
        )
        intent.grantPermissionForShare(image)
        startActivity(intent)
    }

    /**
     * The receiver is the intent it is called on, which every caller passes as the chooser intent.
     * Each package whose activity resolves that intent gets read and write access to the
     * backgroundless URI and, when given, the blended URI.
     */
    private fun Intent.grantPermissionForShare(bgless: Uri, blended: Uri? = null) {
        val resInfoList: List<ResolveInfo> = requireActivity().packageManager
            .queryIntentActivities(this, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            requireActivity().grantUriPermission(
                packageName, bgless,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            blended?.let {
                requireActivity().grantUriPermission(
                    packageName, blended,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
        }
    }

    /**
     * Registered in a property initializer so it exists before the fragment is created, as
     * registerForActivityResult requires. Only WRITE_EXTERNAL_STORAGE is requested, so the map
     * holds one entry, or none when the request was interrupted.
     */
    val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            permissions.firstNotNullOfOrNull { permission ->
                if (permission.value) {
                    // Permission is granted. Continue the action or workflow in your
                    // app.
                    viewModel.saveLocalButtonClicked(ArrayList(args.personality.toList()))
                } else {
                    // No dialog appears while a rationale could still be shown. Otherwise the
                    // permission is treated as denied for good and the settings-style dialog is
                    // shown.
                    if (!shouldShowRequestPermissionRationale(permission.key)) {
                        showPermissionDeniedAtAllDialog(permission.key)
                    }
                }
            }
        }

    /**
     * Navigation happens first, then the view model is told about it, in the same way as the
     * feedback button.
     */
    private fun openPurchaseScreen() {
        findNavController().navigate(ShareFragmentDirections.toPurchaseFragment())
        viewModel.onNavigationClicked()
    }
}
