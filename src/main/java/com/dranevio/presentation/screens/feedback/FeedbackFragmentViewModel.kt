/*
 * Sends one feedback at a time through FeedbackRepo and reports progress and outcome through two
 * properties that the fragment binds to.
 */
package com.dranevio.presentation.screens.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.greennick.properties.propertyOf
import com.dranevio.domain.repos.FeedbackRepo
import kotlinx.coroutines.launch

class FeedbackFragmentViewModel(
    private val feedbackRepo: FeedbackRepo
) : ViewModel() {

    val sendingProperty = propertyOf(false)

    /**
     * Null until a send finishes; then true for sent, false for failed.
     */
    val feedbackSentProperty = propertyOf<Boolean?>(null)

    fun sendClicked(rating: Int, email: String, message: String, attachImage: Boolean) {
        // A tap while a send is running is ignored.
        if (sendingProperty.value) return
        sendingProperty.value = true
        // Reset to null so that the same result twice in a row is still seen.
        feedbackSentProperty.value = null
        viewModelScope.launch {
            val result = feedbackRepo.sendFeedback(rating, email, message, attachImage)
            sendingProperty.value = false
            feedbackSentProperty.value = result.isSuccess
        }
    }
}
