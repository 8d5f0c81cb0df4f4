/*
 * The start screen lets the user pick one gallery image, several gallery images or a new camera
 * photo, and sends the resulting Uris to the processing screen with a label for their source. The
 * activity-result launchers are created as fields, so they are registered while the fragment is
 * being constructed, before it starts; the buttons only launch them. The subscription plan shows
 * or hides the upsell views, and Uris arriving in the "image" argument are forwarded to processing
 * right away.
 */
package com.dranevio.presentation.screens.chooseimage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.github.greennick.properties.android.onClick
import com.github.greennick.properties.androidx.bind
import com.dranevio.data.billing.BillingManager
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.databinding.FragmentChooseImageBinding
import com.dranevio.di.openBannerApp
import com.dranevio.domain.providers.ImageProvider
import com.dranevio.presentation.hide
import com.dranevio.presentation.initMenuItems
import com.dranevio.presentation.openSettingsPopUp
import com.dranevio.presentation.show
import org.koin.android.ext.android.inject

class ChooseImageFragment : Fragment() {

    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentChooseImageBinding? = null

    private val billingManager: BillingManager by inject()
    private val imageProvider: ImageProvider by inject()

    // The camera writes the photo to this file in the cache; a cancelled capture stays here.
    private val cameraImageUri by lazy { imageProvider.getCameraImageUri() }
    /**
     * taken is true only when the camera app reports a saved photo; only then does the cached file
     * go on, labelled as camera input.
     */
    private val takePictureResult =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
            if (taken) navigateToProcessing(arrayOf(cameraImageUri), IMAGE_SOURCE_CAMERA)
        }
    /**
     * A null Uri means the user backed out of the picker, so nothing happens.
     */
    private val selectImageFromGalleryResult =
        registerForActivityResult(ActivityResultContracts.GetContent()) {
            it?.let { uri -> navigateToProcessing(arrayOf(uri)) }
        }
    /**
     * A multi-select picker returns several picks in clipData but may return a single pick only in
     * data, so both are read; for example, three picked images give a three-element array.
     */
    private val selectMultipleImageFromGalleryResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // An OK result with no intent carries no images, so the lambda returns early.
                val data = it.data ?: return@registerForActivityResult
                val imageUrisList = ArrayList<Uri>()
                val clipData = data.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        imageUrisList.add(clipData.getItemAt(i).uri)
                    }
                } else {
                    data.data?.let { uri -> imageUrisList.add(uri) }
                }
                // An empty list means nothing usable was returned, so the screen stays.
                if (imageUrisList.isNotEmpty()) navigateToProcessing(imageUrisList.toTypedArray())
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the root itself; container
        // only supplies layout params.
        _binding = FragmentChooseImageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.galleryBtn.onClick { selectImageFromGalleryResult.launch("image/*") }
        // The same cache Uri is passed on every launch.
        binding.cameraBtn.onClick { takePictureResult.launch(cameraImageUri) }
        binding.batchModeLayout.onClick { selectMultipleImageFromGallery() }
        binding.settingsImgBtn.onClick {
            openSettingsPopUp(binding.settingsImgBtn, initMenuItems("ChooseImageFragment"))
        }
        binding.adBanner.onClick { openBannerApp() }
        // FREE shows the ad banner, purchase button and batch crown; PRO hides all three.
        bind(billingManager.getSubscriptionPlan()) {
            val views = listOf(binding.adBanner, binding.purchaseBtn, binding.ivBatchCrown)
            when (it) {
                SubscriptionPlan.FREE -> views.forEach { view -> view.show() }
                SubscriptionPlan.PRO -> views.forEach { view -> view.hide() }
            }
        }
        binding.purchaseBtn.onClick {
            findNavController().navigate(ChooseImageFragmentDirections.toPurchaseFragment())
        }
        // Images handed over (a batch picked on the processing screen) open the processing screen
        // once; the argument is removed so that coming back here does not open it again.
        val images = arguments?.getParcelableArray("image")?.map { it as Uri }
        arguments?.remove("image")
        // A missing or empty argument leaves the user on this screen.
        if (!images.isNullOrEmpty()) navigateToProcessing(images.toTypedArray())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view on the back stack, so the binding is dropped here so
        // the old views are not held.
        _binding = null
    }

    /**
     * The single-pick GetContent contract cannot ask for several images, so a plain intent with
     * EXTRA_ALLOW_MULTIPLE is sent through StartActivityForResult.
     */
    private fun selectMultipleImageFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.type = "image/*"
        selectMultipleImageFromGalleryResult.launch(intent)
    }

    /**
     * Gallery is the default label; only the camera callback passes the camera one.
     */
    private fun navigateToProcessing(images: Array<Uri>, imageSource: String = IMAGE_SOURCE_GALLERY) {
        findNavController().navigate(
            ChooseImageFragmentDirections.toImageProcessingFragment(images, imageSource)
        )
    }

    companion object {
        private const val IMAGE_SOURCE_GALLERY = "gallery"
        private const val IMAGE_SOURCE_CAMERA = "camera"
    }
}
