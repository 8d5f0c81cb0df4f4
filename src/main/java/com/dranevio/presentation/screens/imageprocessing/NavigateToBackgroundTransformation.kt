/*
 * Handles a chosen background by wrapping the background-free image Uri and source image path in
 * one ProcessingImageItem. It then navigates to the background transformation screen with them and
 * tells the view model that navigation happened.
 */
package com.dranevio.presentation.screens.imageprocessing

import android.net.Uri
import androidx.navigation.fragment.findNavController
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.presentation.local.models.ProcessingImageItem

internal class NavigateToBackgroundTransformation(
    private val model: ImageProcessingFragmentViewModel,
    private val fragment: ImageProcessingFragment
) : (Pair<Uri, String>) -> Unit {

  override fun invoke(backgroundInfo: Pair<Uri, String>) = backgroundInfo.let { (backgroundlessImageUri, backgroundSourceImagePath) ->

    val processingImageItem = ProcessingImageItem(
        null,
        null,
        null,
        backgroundlessImageUri,
        backgroundSourceImagePath,
        false
    )

    val direction = ImageProcessingFragmentDirections.toBackgroundTransformationFragment(
        processingImageList = listOf(processingImageItem).toTypedArray(),
        backgroundlessImageUri = backgroundlessImageUri,
        backgroundImagePath = backgroundSourceImagePath,
        backgroundImageCount = 0,
        isBatchMode = fragment.isBatchMode,
        isWatermarkNeeded = model.run {
          // A watermark is needed only when the active plan is not PRO and the selected preview is
          // not free; the !! throws if no preview is selected.
          activeSubscriptionPlanProperty.value != SubscriptionPlan.PRO && !selectedBackgroundPreviewProperty.value!!
              .isFree
        },
        isBlackBgSelected = model.selectedBackgroundPreviewProperty.value!!.path.contains(
            "#00000"
        )
    )

    fragment.findNavController()
        .navigate(direction)

    // Runs after navigate returns, so the view model reacts only once forward navigation was
    // requested.
    fragment.viewModel.onAfterNavigateForward()
  }
}
