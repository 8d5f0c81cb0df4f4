/*
 * Uploads the image file at the given path to the processing API with the "removebg" operation and
 * decodes the response bytes into a Bitmap. Network errors and exceptions thrown during decoding
 * both come back as a failed Result instead of propagating.
 */
package com.dranevio.data.network.repos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dranevio.data.network.apis.ImageProcessApi
import com.dranevio.domain.repos.ImageProcessRepo
import java.io.File
import kotlin.Result
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

class ImageProcessRepoImpl(
    private val imageProcessApi: ImageProcessApi
) : ImageProcessRepo {

    override suspend fun getImageMask(imagePath: String): Result<Bitmap> {
        val file = File(imagePath)

        // The part is named "image" and sent as raw octet-stream, with the file's own name as the
        // filename.
        val imagePart: MultipartBody.Part = MultipartBody.Part.createFormData(
            "image",
            file.name,
            file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        )

        try {
            val responseBody: ResponseBody = imageProcessApi.getProcessedImage("removebg", imagePart)

            val inputStream = responseBody.byteStream()
            val bitmap = BitmapFactory.decodeStream(inputStream)

            return Result.success(bitmap)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

}
