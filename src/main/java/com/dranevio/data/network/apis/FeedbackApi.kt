package com.dranevio.data.network.apis

import com.dranevio.data.network.models.FeedbackApiModel
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FeedbackApi {

    @POST("feedback")
    suspend fun sendFeedback(@Body model: FeedbackApiModel): ResponseBody

    /** The model goes as the JSON part "feedback", the attached image as the part "file". */
    @Multipart
    @POST("feedback/file")
    suspend fun sendFeedback(
        @Part("feedback") model: FeedbackApiModel,
        @Part file: MultipartBody.Part
    ): ResponseBody?
}
