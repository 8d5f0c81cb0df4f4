package com.dranevio.data.network.apis

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ImageProcessApi {

    /** Answers a PNG mask: white where the subject is, black where the background is. */
    @Multipart
    @POST("process/{op}")
    suspend fun getProcessedImage(
        @Path("op") op: String,
        @Part image: MultipartBody.Part
    ): ResponseBody
}
