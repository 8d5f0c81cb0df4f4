/*
 * The data that both FeedbackApi sendFeedback calls carry to the server.
 */
package com.dranevio.data.network.models

data class FeedbackApiModel(
    val feedbackReviewNum: Int,
    val bgRemoved: Int,
    val email: String,
    val message: String
)
