/*
 * Sends user feedback through the feedback API, optionally attaching the first cached original
 * image as a multipart "file" part. The outcome is wrapped in a Result: failure when an attachment
 * is requested but no cached file exists, or when the API call throws; success otherwise.
 */
package com.dranevio.data.network.repos

import com.dranevio.data.network.apis.FeedbackApi
import com.dranevio.data.network.models.FeedbackApiModel
import com.dranevio.domain.providers.ImageProvider
import com.dranevio.domain.repos.FeedbackRepo
import java.io.File
import kotlin.Result
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class FeedbackRepoImpl(
    private val feedbackApi: FeedbackApi,
    private val imageProvider: ImageProvider
) : FeedbackRepo {

    override suspend fun sendFeedback(
        feedbackReviewNum: Int,
        email: String,
        message: String,
        shouldAttachImage: Boolean
    ): Result<Unit> {
        val imagePart: MultipartBody.Part? =
            if (shouldAttachImage) {
                // Index 0 selects the first cached original; if it is absent, the method returns
                // failure before any network call.
                val originalImageFile: File = imageProvider.getOriginalCachedImageFile(0)
                    ?: return Result.failure(RuntimeException("Original image not exists"))
                MultipartBody.Part.createFormData(
                    "file",
                    originalImageFile.name,
                    originalImageFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                )
            } else {
                null
            }
        val apiBody = FeedbackApiModel(
            feedbackReviewNum,
            bgRemoved = 0,
            email = email,
            message = message
        )
        try {
            // Without an image part, or when the upload with it yields no body, send the plain feedback
            imagePart?.let { feedbackApi.sendFeedback(apiBody, it) } ?: feedbackApi.sendFeedback(apiBody)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // Success does not inspect what either API call returned, only that neither threw.
        return Result.success(Unit)
    }
}
