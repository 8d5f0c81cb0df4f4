package com.dranevio.presentation.screens.imageprocessing

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Navigation arguments for the image processing screen: the picked images (more than one means
 * batch mode) and where they came from. toBundle and fromBundle use the keys of the nav graph.
 */
data class ImageProcessingFragmentArgs(
    val image: Array<Uri>,
    val imageSource: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putParcelableArray("image", this.image)
        result.putString("imageSource", this.imageSource)
        return result
    }
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ImageProcessingFragmentArgs {
            bundle.classLoader = ImageProcessingFragmentArgs::class.java.classLoader
            val image: Array<Uri>?
            if (bundle.containsKey("image")) {
                // getParcelableArray returns a Parcelable array; each element is cast and copied
                // into a typed array.
                image = bundle.getParcelableArray("image")?.map { it as Uri }?.toTypedArray()
                if (image == null) {
                    throw IllegalArgumentException("Argument \"image\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"image\" is missing and does not have an android:defaultValue")
            }
            val imageSource: String?
            if (bundle.containsKey("imageSource")) {
                imageSource = bundle.getString("imageSource")
                if (imageSource == null) {
                    throw IllegalArgumentException("Argument \"imageSource\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"imageSource\" is missing and does not have an android:defaultValue")
            }
            return ImageProcessingFragmentArgs(image, imageSource)
        }
    }
}
