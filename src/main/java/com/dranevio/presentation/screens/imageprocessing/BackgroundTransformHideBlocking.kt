/*
 * Sets showBlockingProperty to false so the blocking state is hidden.
 */
package com.dranevio.presentation.screens.imageprocessing

internal suspend fun ImageProcessingFragmentViewModel.hideBlocking() {
    showBlockingProperty.value = false
}
