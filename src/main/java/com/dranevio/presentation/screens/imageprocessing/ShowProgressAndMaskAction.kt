package com.dranevio.presentation.screens.imageprocessing

import com.dranevio.presentation.show
import com.dranevio.presentation.startHorizontalMovementAnimation

internal class ShowProgressAndMaskAction(
    private val fragment: ImageProcessingFragment
) : () -> Unit {

  /**
   * imageList must be non-empty, or the index throws; height is passed before width.
   */
  override fun invoke() = fragment.run {
    binding.progressLine.show()
    binding.progressLine.startHorizontalMovementAnimation(1000L)

    viewModel.onMaskUriObtained(
        args.imageSource,
        imageList[0],
        binding.processingImage.height,
        binding.processingImage.width,
        0
    )
  }
}
