package com.dranevio.presentation.screens.imageprocessing

import android.net.Uri
import com.dranevio.presentation.show
import com.dranevio.presentation.startHorizontalMovementAnimation

internal class ShowProgressAndMaskAction(
    private val fragment: ImageProcessingFragment
) : () -> Unit {

  /**
   * imageList must be non-empty with a Uri first, or the index or cast throws; height is passed
   * before width.
   */
  override fun invoke() = fragment.run {
    binding.progressLine.show()
    binding.progressLine.startHorizontalMovementAnimation(1000L)

    viewModel.onMaskUriObtained(
        args.imageSource,
        imageList[0] as Uri,
        binding.processingImage.height,
        binding.processingImage.width,
        0
    )
  }
}
