package com.dranevio.domain.providers

import android.graphics.Bitmap
import android.net.Uri
import java.io.File

interface ImageProvider {

    fun getBitmapFromUri(uri: Uri): Bitmap

    /** Scaled down to at most 1024 px on the long side. */
    fun getBitmapWithOptimization(bitmap: Bitmap): Bitmap

    /** PNG in the cache, as a content Uri. */
    fun cacheBitmap(bitmap: Bitmap, index: Int): Uri

    /** PNG named name in the cache, as a content Uri; null on failure. */
    fun getCachedImageFileUriFromBitmap(bitmap: Bitmap, name: String): Uri?

    /** Raw copy of the picked file, for upload. */
    fun cacheOriginalImage(uri: Uri, index: Int): File

    fun getOriginalCachedImageFile(index: Int): File?

    /** A file in the cache for the camera to write its photo to, as a content Uri. */
    fun getCameraImageUri(): Uri

    /** MediaStore Images (Pictures); null on failure. */
    fun saveBitmapToGallery(bitmap: Bitmap, name: String): Uri?
}
