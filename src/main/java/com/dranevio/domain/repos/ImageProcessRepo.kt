package com.dranevio.domain.repos

import android.graphics.Bitmap

interface ImageProcessRepo {
    suspend fun getImageMask(imagePath: String): Result<Bitmap>
}
