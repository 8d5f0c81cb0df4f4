/*
 * Turns content URIs into bitmaps and writes bitmaps out, either as PNG files in cacheDir returned
 * as FileProvider content URIs or into the shared image collection through MediaStore. Cached
 * files use fixed names built from an index or a given name, so writing again with the same index
 * or name replaces the earlier file.
 */
package com.dranevio.data.providers

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.dranevio.domain.providers.ImageProvider
import java.io.File
import java.io.FileNotFoundException

/**
 * Must be the authority of a FileProvider the app declares, or getUriForFile throws
 * IllegalArgumentException.
 */
private const val FILE_PROVIDER_AUTHORITY = "com.dranevio.removebackground.provider"
private const val MAX_OPTIMIZED_SIDE = 1024

/**
 * Files are kept directly in cacheDir, which res/xml/file_paths.xml shares as cache-path ".".
 */
class ImageProviderImpl(
    private val context: Context
) : ImageProvider {

    override fun getBitmapFromUri(uri: Uri): Bitmap {
        // A null stream becomes FileNotFoundException and undecodable data becomes
        // IllegalArgumentException, so callers never receive a null bitmap.
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("Cannot open $uri")
        return stream.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("Not an image: $uri")
    }

    override fun getBitmapWithOptimization(bitmap: Bitmap): Bitmap {
        val longSide = maxOf(bitmap.width, bitmap.height)
        // Returns the same instance, unscaled, when the long side is already within the limit.
        if (longSide <= MAX_OPTIMIZED_SIDE) return bitmap
        // One factor for both sides keeps the aspect ratio: 4000x3000 gives 0.256, hence 1024x768,
        // and maxOf(1, …) keeps a very thin side at 1, e.g. 2 px giving 0.512.
        val scale = MAX_OPTIMIZED_SIDE.toFloat() / longSide
        return Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, (bitmap.width * scale).toInt()),
            maxOf(1, (bitmap.height * scale).toInt()),
            true
        )
    }

    override fun cacheBitmap(bitmap: Bitmap, index: Int): Uri =
        writePngToCache(bitmap, "transformed_$index.png")

    override fun getCachedImageFileUriFromBitmap(bitmap: Bitmap, name: String): Uri? =
        try {
            // Any exception while writing the file or building its URI becomes null.
            writePngToCache(bitmap, name)
        } catch (e: Exception) {
            null
        }

    override fun cacheOriginalImage(uri: Uri, index: Int): File {
        val file = originalFile(index)
        val input = context.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("Cannot open $uri")
        // Copies the raw bytes without decoding, so the cached file keeps the source's format.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }

    override fun getOriginalCachedImageFile(index: Int): File? =
        originalFile(index).takeIf { it.exists() }

    override fun getCameraImageUri(): Uri =
        FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, File(context.cacheDir, "camera.jpg"))

    override fun saveBitmapToGallery(bitmap: Bitmap, name: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH is only put on API 29 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        return try {
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return null
            val output = context.contentResolver.openOutputStream(uri) ?: return null
            output.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            uri
        } catch (e: Exception) {
            null
        }
    }

    private fun originalFile(index: Int) = File(context.cacheDir, "original_$index")

    private fun writePngToCache(bitmap: Bitmap, name: String): Uri {
        val file = File(context.cacheDir, name)
        // PNG is lossless, so the quality argument 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    }
}
