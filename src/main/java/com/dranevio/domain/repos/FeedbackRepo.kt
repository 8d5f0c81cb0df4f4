package com.dranevio.domain.repos

interface FeedbackRepo {
    suspend fun sendFeedback(
        feedbackReviewNum: Int,
        email: String,
        message: String,
        shouldAttachImage: Boolean
    ): Result<Unit>
}
