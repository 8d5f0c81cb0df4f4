package com.dranevio.presentation.screens.imageprocessing

/**
 * Only the blocking flag changes; other processing state is left untouched.
 */
private suspend fun ImageProcessingFragmentViewModel.hideBlocking() {
    showBlockingProperty.value = false
}
