/*
 * Callable that pops the navigation back stack of the given image processing fragment when
 * invoked.
 */
package com.dranevio.presentation.screens.imageprocessing

import androidx.navigation.fragment.findNavController

internal class PopBackStackAction(
    private val fragment: ImageProcessingFragment
) : () -> Unit {
  override fun invoke() {
    fragment.findNavController().popBackStack()
  }
}
